/*
 * Declares a closed set of effect values, nine data-free singletons and two text-carrying classes,
 * so a `when` over the sealed interface can match every case exhaustively without an else branch.
 */
package com.fentatro.app.ui.chat

sealed interface VoiceConversationEffect {
    data object PreparePlatform : VoiceConversationEffect
    data object ShutdownPlatform : VoiceConversationEffect
    data object SpeakGreeting : VoiceConversationEffect
    data object StartListeningAfterAudioRelease : VoiceConversationEffect
    data object StartListening : VoiceConversationEffect
    data object StopListening : VoiceConversationEffect
    data object StopAssistantResponse : VoiceConversationEffect
    data object StopSpeechOutput : VoiceConversationEffect
    data object ScheduleRecognitionRetry : VoiceConversationEffect
    /**
     * As data classes, two effects holding the same text compare equal.
     */
    data class SpeakReply(val text: String) : VoiceConversationEffect
    data class SendTranscript(val text: String) : VoiceConversationEffect
}
