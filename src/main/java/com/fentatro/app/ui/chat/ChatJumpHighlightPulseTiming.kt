/*
 * Groups the enter, hold, exit and reduced-motion durations of the highlight pulse.
 */
package com.fentatro.app.ui.chat

internal data class ChatJumpHighlightPulseTiming(
    val enterMillis: Int,
    val peakHoldMillis: Long,
    val exitMillis: Int,
    val reducedMotionHoldMillis: Long,
)
