/*
 * PCM samples and their sample rate, passed to the voice-detected callback.
 */
package com.fentatro.app.ui.chat

data class VoiceActivityPcmPrefix(
    val sampleRateHz: Int,
    val samples: ShortArray
)
