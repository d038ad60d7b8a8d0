/*
 * Bundles elevations, alpha levels and a surface-tint switch into one haze styling value.
 */
package com.fentatro.app.ui

internal data class FlowDockHazeSpec(
    val outerElevation: Float,
    val innerElevation: Float,
    val ambientAlpha: Float,
    val spotAlpha: Float,
    val edgeHighlightAlpha: Float,
    val rimStrengthAlpha: Float,
    val useSurfaceTint: Boolean,
)
