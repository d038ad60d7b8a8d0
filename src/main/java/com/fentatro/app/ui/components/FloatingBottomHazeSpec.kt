/*
 * Groups thirteen float settings for a floating bottom haze into one value: two positions, eight
 * alphas and three fractions, compared by value.
 */
package com.fentatro.app.ui.components

/**
 * Internal visibility limits it to this module, and every property is an immutable val.
 */
internal data class FloatingBottomHazeSpec(
    val softEdgePosition: Float,
    val bodyPosition: Float,
    val softEdgeAlpha: Float,
    val bodyAlpha: Float,
    val bottomAlpha: Float,
    val haloAlpha: Float,
    val haloTailAlpha: Float,
    val accentHaloAlpha: Float,
    val accentHaloShoulderAlpha: Float,
    val accentHaloTailAlpha: Float,
    val veilCenterYFraction: Float,
    val veilRadiusFraction: Float,
    val accentHaloRadiusFraction: Float,
)
