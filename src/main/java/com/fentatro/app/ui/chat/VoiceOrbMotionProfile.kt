package com.fentatro.app.ui.chat

/**
 * cycleDurationMillis is one loop's length in milliseconds; the Float fields scale motion.
 */
internal data class VoiceOrbMotionProfile(
    val paletteTone: VoiceOrbPaletteTone,
    val waveform: VoiceOrbWaveform,
    val cycleDurationMillis: Int,
    val pixelsPerPeakPerCycle: Float,
    val spinRevolutions: Float,
    val signedForceMultiplier: Float,
    val minimumVisibleIntensity: Float,
)
