package com.fentatro.app.ui.chat

/**
 * cycleMillis is one loop's length in milliseconds; the Float fields scale motion.
 */
internal data class VoiceOrbMotionProfile(
    val paletteTone: VoiceOrbPaletteTone,
    val waveform: VoiceOrbWaveform,
    val cycleMillis: Int,
    val pulseDepth: Float,
    val rotationMultiplier: Float,
    val waveAmplitude: Float,
    val orbitStrength: Float,
)
