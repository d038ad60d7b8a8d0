/*
 * Result of one gate observation: whether speech just began and whether to stop.
 */
package com.fentatro.app.ui.chat

internal data class VoiceTranscriptionSilenceUpdate(
    val speechStarted: Boolean,
    val shouldStop: Boolean
)
