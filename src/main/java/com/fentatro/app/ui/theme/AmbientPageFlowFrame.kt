package com.fentatro.app.ui.theme

/**
 * Holds only the primary and secondary centres; colours, alphas and radii are kept in
 * AmbientPageFlowSpec.
 */
data class AmbientPageFlowFrame(
    val primaryCenterX: Float,
    val primaryCenterY: Float,
    val secondaryCenterX: Float,
    val secondaryCenterY: Float,
)
