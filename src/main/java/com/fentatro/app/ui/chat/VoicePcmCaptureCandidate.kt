/*
 * Immutable pair of an integer audio source and a sample rate in hertz.
 */
package com.fentatro.app.ui.chat

internal data class VoicePcmCaptureCandidate(
    val audioSource: Int,
    val sampleRateHz: Int,
)
