/*
 * Immutable snapshot of a voice conversation (phase, transcripts, retry counters and error text),
 * with two flags derived only from the phase.
 */
package com.fentatro.app.ui.chat

data class VoiceConversationState(
    val phase: VoiceConversationPhase = VoiceConversationPhase.Off,
    val partialTranscript: String = "",
    val reviewTranscript: String = "",
    val speechPending: Boolean = false,
    val autoSendArmed: Boolean = false,
    val retryCount: Int = 0,
    val transportRetryCount: Int = 0,
    val generation: Long = 0,
    val errorMessage: String? = null
) {
    val active: Boolean
        get() = phase != VoiceConversationPhase.Off && phase != VoiceConversationPhase.Error
    /**
     * Recognizing counts as listening too, so both phases read as one state.
     */
    val listening: Boolean
        get() = phase == VoiceConversationPhase.Listening || phase == VoiceConversationPhase.Recognizing
}
