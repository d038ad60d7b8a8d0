/*
 * Holds the primary and secondary accent colors for the halo glows.
 */
package com.fentatro.app.ui.media

import androidx.compose.ui.graphics.Color

data class ImageHaloColors(
    val primary: Color,
    val secondary: Color,
)
