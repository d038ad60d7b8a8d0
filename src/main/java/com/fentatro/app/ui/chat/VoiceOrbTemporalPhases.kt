/*
 * Three angles in radians for the orb's primary, drift and shimmer phases.
 */
package com.fentatro.app.ui.chat

internal data class VoiceOrbTemporalPhases(
    val primaryRadians: Float,
    val driftRadians: Float,
    val shimmerRadians: Float,
)
