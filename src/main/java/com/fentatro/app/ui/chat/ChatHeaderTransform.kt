/*
 * Pairs a header phase with a progress value as one read-only snapshot.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderTransform(
    val phase: ChatHeaderPhase,
    val progress: Float,
)
