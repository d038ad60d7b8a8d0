/*
 * Immutable snapshot pairing a message ID with a server stage and an optional percentage.
 */
package com.fentatro.app.ui.chat

data class MediaGenerationProgressState(
    val messageId: String,
    val stage: MediaGenerationServerStage,
    val progressPercent: Int? = null
)
