package com.fentatro.app.ui.chat

import kotlin.math.abs

enum class VideoSwipeAction {
    None,
    Previous,
    Next
}

/** A running page transition takes every new gesture until it ends. */
internal fun videoTransitionBlocksNewGesture(transitionRunning: Boolean): Boolean = transitionRunning

/**
 * A mostly horizontal drag past the threshold pages: right to the previous video, left to the
 * next one. Shorter or mostly vertical drags page nowhere.
 */
internal fun videoSwipeAction(dragX: Float, dragY: Float, thresholdPx: Float, playing: Boolean): VideoSwipeAction =
    when {
        abs(dragX) < thresholdPx || abs(dragX) <= abs(dragY) -> VideoSwipeAction.None
        dragX > 0f -> VideoSwipeAction.Previous
        else -> VideoSwipeAction.Next
    }
