/*
 * Carries the fixed shape and alpha values that chatHeaderBackdropHazeSpec picks by theme. The
 * full-width positions and alphas become vertical gradient stops, and bottomFadeDp sets the base
 * height in dp.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderBackdropHazeSpec(
    val centerYFraction: Float,
    val verticalRadiusFraction: Float,
    val horizontalRadiusFraction: Float,
    val bottomFadeDp: Float,
    val shoulderPosition: Float,
    val tailPosition: Float,
    val coreAlpha: Float,
    val shoulderAlpha: Float,
    val tailAlpha: Float,
    val terminalAlpha: Float,
    val fullWidthMidPosition: Float,
    val fullWidthTailPosition: Float,
    val fullWidthTopAlpha: Float,
    val fullWidthMidAlpha: Float,
    val fullWidthTailAlpha: Float,
)
