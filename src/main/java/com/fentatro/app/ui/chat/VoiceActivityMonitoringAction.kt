/*
 * After a delay, starts the controller's voice activity monitor, but only if the controller is
 * still open, resumed, on the captured generation and shouldMonitorVoiceActivity still agrees. A
 * stale or closed state makes run return without changing anything.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceActivityMonitoringAction(
    private val delayMillis: Long,
    private val controller: VoiceConversationController,
    private val generation: Long
) {
    suspend fun run() {
        delay(delayMillis)
        if (controller.closed || !controller.lifecycleResumed ||
            controller.uiState.generation != generation ||
            !shouldMonitorVoiceActivity(
                controller.uiState.phase,
                controller.speechRequestActive,
                controller.speechRequestStarted
            )
        ) return
        controller.voiceActivityStartAfterReleaseGeneration = null
        controller.pendingVoiceActivityReleaseToken = null
        controller.ensureVoiceActivityMonitor(generation)
        controller.voiceActivityMonitoringActive = true
        // Null when ensureVoiceActivityMonitor left no monitor, because of the safe call.
        controller.activeVoiceActivityToken = controller.voiceActivityMonitor?.start()
    }
}
