/*
 * Groups an accent color with three related colors; its accentDeep becomes the accent shadow of
 * the depth tokens.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.graphics.Color

data class ErmAccentPalette(
    val accent: Color,
    val accentDeep: Color,
    val glow: Color,
    val onAccent: Color
)
