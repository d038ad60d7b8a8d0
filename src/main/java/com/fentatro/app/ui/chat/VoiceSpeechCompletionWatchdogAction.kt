/*
 * Watchdog that calls recoverFromSpeechOutputFailure after timeoutMillis, if two checks pass.
 * shouldFireVoiceSpeechCompletionTimeout weighs the captured generation, token and batch length
 * against the controller's current values and its request and closed flags.
 * voiceSpeechCompletionMayBePending then checks the phase and the startup greeting flag.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceSpeechCompletionWatchdogAction(
    private val timeoutMillis: Long,
    private val generation: Long,
    private val controller: VoiceConversationController,
    private val token: Long,
    private val expectedBatchLength: Int
) {
    suspend fun run() {
        delay(timeoutMillis)
        if (!shouldFireVoiceSpeechCompletionTimeout(
                generation,
                controller.uiState.generation,
                token,
                controller.activeSpeechToken,
                expectedBatchLength,
                controller.activeSpeechBatchLength,
                controller.speechRequestActive,
                controller.closed
            )
        ) return
        if (!voiceSpeechCompletionMayBePending(controller.uiState.phase, controller.startupGreetingActive)) return
        controller.recoverFromSpeechOutputFailure()
    }
}
