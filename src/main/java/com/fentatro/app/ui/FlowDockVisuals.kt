/*
 * Groups the haze spec, shadow colors, gradient brush and border and fill colors for a dock and
 * its indicator into one value that compares by content.
 */
package com.fentatro.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal data class FlowDockVisuals(
    val hazeSpec: FlowDockHazeSpec,
    val hazeAmbientColor: Color,
    val hazeSpotColor: Color,
    val dockGradient: Brush,
    val dockBorderColor: Color,
    val indicatorAmbientColor: Color,
    val indicatorSpotColor: Color,
    val indicatorColor: Color,
    val indicatorBorderColor: Color
)
