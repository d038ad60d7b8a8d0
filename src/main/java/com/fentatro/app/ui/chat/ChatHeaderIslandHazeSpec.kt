/*
 * Tunes the island header haze: a vertical center fraction, dp overscan, shoulder and tail
 * positions, and base and accent alphas at the core, shoulder and tail.
 */
package com.fentatro.app.ui.chat

internal data class ChatHeaderIslandHazeSpec(
    val centerYFraction: Float,
    val verticalOverscanDp: Float,
    val horizontalOverscanDp: Float,
    val shoulderPosition: Float,
    val tailPosition: Float,
    val coreAlpha: Float,
    val shoulderAlpha: Float,
    val tailAlpha: Float,
    val accentCoreAlpha: Float,
    val accentShoulderAlpha: Float,
    val accentTailAlpha: Float,
)
