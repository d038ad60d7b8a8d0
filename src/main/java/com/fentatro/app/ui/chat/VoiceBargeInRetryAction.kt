/*
 * Retries barge-in monitoring after a delay, with the same open, resumed, generation and phase
 * checks as the other delayed voice actions.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceBargeInRetryAction(
    private val delayMillis: Long,
    private val controller: VoiceConversationController,
    private val generation: Long
) {
    suspend fun run() {
        // Clamped to 350–5000 ms, so a requested 0 waits 350 ms and 9000 waits 5000 ms.
        delay(delayMillis.coerceIn(
            350L,
            5000L
        ))
        if (controller.closed || !controller.lifecycleResumed ||
            controller.uiState.generation != generation ||
            !shouldMonitorVoiceBargeIn(controller.uiState.phase, controller.speechRequestStarted)
        ) return
        controller.startBargeInMonitoring()
    }
}
