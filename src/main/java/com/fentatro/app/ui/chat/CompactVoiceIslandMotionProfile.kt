/*
 * Groups the animation switch, the sheen and glow alphas, the wave motion and the wave cycle
 * length in milliseconds.
 */
package com.fentatro.app.ui.chat

internal data class CompactVoiceIslandMotionProfile(
    val animated: Boolean,
    val sheenAlpha: Float,
    val glowAlpha: Float,
    val waveMotion: Float,
    val waveCycleMillis: Int,
)
