/*
 * Five derived colours that metallicOutlineColorStops spreads along the outline gradient.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.graphics.Color

internal data class MetallicOutlinePalette(
    val base: Color,
    val shade: Color,
    val highlight: Color,
    val accentGlint: Color,
    val brightGlint: Color
)
