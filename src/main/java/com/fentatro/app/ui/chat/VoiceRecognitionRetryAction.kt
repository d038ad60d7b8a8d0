/*
 * Retries speech recognition after a delay when the controller is open, on the captured generation
 * and still Listening. Unlike the other delayed actions, it does not check lifecycleResumed.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceRecognitionRetryAction(
    private val delayMillis: Long,
    private val controller: VoiceConversationController,
    private val generation: Long
) {
    suspend fun run() {
        delay(delayMillis)
        if (controller.closed ||
            controller.uiState.generation != generation ||
            controller.uiState.phase != VoiceConversationPhase.Listening
        ) return
        controller.startListening()
    }
}
