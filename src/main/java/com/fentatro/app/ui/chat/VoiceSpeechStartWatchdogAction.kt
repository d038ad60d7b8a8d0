/*
 * Watchdog that recovers from a speech output failure when, after timeoutMillis, callbacks for
 * this generation and token are still accepted but speechRequestStarted is false.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

internal class VoiceSpeechStartWatchdogAction(
    private val timeoutMillis: Long,
    private val controller: VoiceConversationController,
    private val generation: Long,
    private val token: Long
) {
    suspend fun run() {
        delay(timeoutMillis)
        if (!controller.acceptsSpeechCallback(generation, token) ||
            controller.speechRequestStarted
        ) return
        controller.recoverFromSpeechOutputFailure()
    }
}
