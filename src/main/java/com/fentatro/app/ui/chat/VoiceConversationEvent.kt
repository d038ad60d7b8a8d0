/*
 * Defines the closed set of signals the voice conversation reacts to, covering recognition, speech
 * output, replies, draft edits, review and lifecycle. Because the interface is sealed, a `when`
 * over it can cover every case without an else branch. Signals without a payload are singleton
 * objects, while those carrying text or error details are data classes compared by value.
 */
package com.fentatro.app.ui.chat

/** Input events of the voice conversation. */
sealed interface VoiceConversationEvent {
    data object PlatformReady : VoiceConversationEvent
    data object Toggle : VoiceConversationEvent
    data object SpeechStarted : VoiceConversationEvent
    data object VoiceBargeInStarted : VoiceConversationEvent
    data object VoiceActivityBargeInStarted : VoiceConversationEvent
    data class PartialTranscript(val text: String) : VoiceConversationEvent
    data object SpeechEnded : VoiceConversationEvent
    data class FinalTranscript(val text: String) : VoiceConversationEvent
    data class DraftEdited(val text: String) : VoiceConversationEvent
    data object ManualSend : VoiceConversationEvent
    data class ReplyCompleted(val text: String) : VoiceConversationEvent
    data object ReplyWithoutSpeech : VoiceConversationEvent
    data object SpeechOutputStarted : VoiceConversationEvent
    data object SpeechOutputCompleted : VoiceConversationEvent
    data object SpeechOutputFailed : VoiceConversationEvent
    /**
     * Both flags default to false, so an event built with only a message sets neither continuous
     * re-arming nor a transport failure.
     */
    data class RecoverableRecognitionError(
        val message: String,
        val rearmContinuously: Boolean = false,
        val transportFailure: Boolean = false,
    ) : VoiceConversationEvent
    data class FatalError(val message: String) : VoiceConversationEvent
    data object RecognitionReady : VoiceConversationEvent
    data object GreetingCompleted : VoiceConversationEvent
    data object LifecycleStopped : VoiceConversationEvent
    data object ReviewTimeout : VoiceConversationEvent
    data object ReviewInteraction : VoiceConversationEvent
}
