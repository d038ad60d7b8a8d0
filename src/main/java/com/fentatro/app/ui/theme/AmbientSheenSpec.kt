/*
 * Groups the period, moving share, alpha levels and half-width settings of an ambient sheen
 * effect.
 */
package com.fentatro.app.ui.theme

internal data class AmbientSheenSpec(
    val periodMillis: Int,
    val movingFraction: Float,
    val sweepAlpha: Float,
    val glowAlpha: Float,
    val halfWidthFraction: Float
)
