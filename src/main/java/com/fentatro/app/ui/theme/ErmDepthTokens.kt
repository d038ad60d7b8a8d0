/*
 * Holds one depth preset's flags, colors, blend strengths, shadow alphas and elevation scale;
 * Depth.kt builds these presets and provides them through LocalErmDepth.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.graphics.Color

data class ErmDepthTokens(
    val enabled: Boolean,
    val pearlStyle: Boolean,
    val highlightColor: Color,
    val shadowColor: Color,
    val accentShadowColor: Color,
    val surfaceHighlightBlend: Float,
    val surfaceShadeBlend: Float,
    val edgeHighlightBlend: Float,
    val ambientAlpha: Float,
    val spotAlpha: Float,
    val elevationScale: Float
)
