/*
 * Holds an ambient and a spot shadow color together as one immutable value.
 */
package com.fentatro.app.ui

import androidx.compose.ui.graphics.Color

internal data class BottomIslandShadowColors(
    val ambient: Color,
    val spot: Color
)
