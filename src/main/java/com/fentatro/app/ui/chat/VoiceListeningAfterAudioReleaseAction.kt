/*
 * Restarts listening after an audio release once a delay passes, if the controller is open,
 * resumed, on the same generation and still in the Listening phase.
 * resolveVoiceListeningAfterAudioRelease then decides from the expected token and the controller's
 * pending token and generation whether to start. When it does, its results overwrite both
 * controller fields before startListening is called.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceListeningAfterAudioReleaseAction(
    private val delayMillis: Long,
    private val controller: VoiceConversationController,
    private val generation: Long,
    private val expectedReleaseToken: Long?
) {
    suspend fun run() {
        delay(delayMillis)
        if (controller.closed || !controller.lifecycleResumed ||
            controller.uiState.generation != generation ||
            controller.uiState.phase != VoiceConversationPhase.Listening
        ) return
        // Only the release matching the expected token may restart listening.
        val resolution = resolveVoiceListeningAfterAudioRelease(
            expectedReleaseToken,
            controller.pendingVoiceActivityReleaseToken,
            controller.listeningAfterAudioReleaseGeneration
        )
        if (!resolution.startListening) return
        controller.pendingVoiceActivityReleaseToken = resolution.pendingReleaseToken
        controller.listeningAfterAudioReleaseGeneration = resolution.listeningGeneration
        controller.startListening()
    }
}
