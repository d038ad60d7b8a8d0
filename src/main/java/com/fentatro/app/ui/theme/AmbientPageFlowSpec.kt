/*
 * Colors and alphas for two shapes must be passed, while each shape's separate x and y radii have
 * defaults, the primary slightly larger than the secondary.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.graphics.Color

data class AmbientPageFlowSpec(
    val primaryColor: Color,
    val secondaryColor: Color,
    val primaryAlpha: Float,
    val secondaryAlpha: Float,
    val primaryRadiusX: Float = 0.44f,
    val primaryRadiusY: Float = 0.32f,
    val secondaryRadiusX: Float = 0.42f,
    val secondaryRadiusY: Float = 0.30f,
)
