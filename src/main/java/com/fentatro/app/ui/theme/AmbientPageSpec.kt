/*
 * Colors, alphas, centers and one radius each for a primary and a secondary shape; every field
 * must be passed, as none has a default.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.graphics.Color

data class AmbientPageSpec(
    val primaryColor: Color,
    val secondaryColor: Color,
    val primaryAlpha: Float,
    val secondaryAlpha: Float,
    val primaryCenterX: Float,
    val primaryCenterY: Float,
    val secondaryCenterX: Float,
    val secondaryCenterY: Float,
    val primaryRadius: Float,
    val secondaryRadius: Float,
)
