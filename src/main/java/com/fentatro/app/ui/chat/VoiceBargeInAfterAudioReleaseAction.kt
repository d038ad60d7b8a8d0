/*
 * Once a delay has passed for the audio release, starts barge-in monitoring. It runs only if the
 * controller is open, resumed, still on the captured generation and shouldMonitorVoiceBargeIn
 * holds.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceBargeInAfterAudioReleaseAction(
    private val delayMillis: Long,
    private val controller: VoiceConversationController,
    private val generation: Long
) {
    suspend fun run() {
        delay(delayMillis)
        if (controller.closed || !controller.lifecycleResumed ||
            controller.uiState.generation != generation ||
            !shouldMonitorVoiceBargeIn(controller.uiState.phase, controller.speechRequestStarted)
        ) return
        // Both release markers are cleared before monitoring starts.
        controller.bargeInStartAfterReleaseGeneration = null
        controller.pendingVoiceActivityReleaseToken = null
        controller.startBargeInMonitoring()
    }
}
