/*
 * Runs the release phase of a video page swipe. It first moves the offset from the drag state into
 * the Animatable. The page then either slides a full page off to one side and calls the matching
 * callback, or eases back to zero. The callbacks are read from State at release time, so the
 * newest lambdas are used.
 */
package com.fentatro.app.ui.chat

import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fentatro.app.ui.theme.FentatroMotion

// Finishes a released swipe: pauses playback when paging, animates the page out and switches video,
// or springs it back to the centre when there is nowhere to go.
internal suspend fun settleVideoSwipe(
    action: VideoSwipeAction,
    pageOffsetFraction: Animatable<Float, AnimationVector1D>,
    releasedOffset: Float,
    videoView: MutableState<VideoView?>,
    isPlaying: MutableState<Boolean>,
    dragPageOffsetFraction: MutableState<Float?>,
    latestSwipePrevious: State<(() -> Unit)?>,
    latestSwipeNext: State<(() -> Unit)?>
) {
    // Playback pauses for Previous or Next even when that direction has no callback and the page
    // only springs back.
    if (action != VideoSwipeAction.None) {
        videoView.value?.pause()
        isPlaying.value = false
    }
    // Snap first, so the animatable already holds the released position (say 0.4) when the drag
    // offset is cleared.
    pageOffsetFraction.snapTo(releasedOffset)
    dragPageOffsetFraction.value = null
    when (action) {
        // Previous slides toward +1 and Next toward -1. Because animateTo suspends, the callback
        // runs only after the 280 ms slide has finished.
        VideoSwipeAction.Previous -> if (latestSwipePrevious.value != null) {
            pageOffsetFraction.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 280, easing = FentatroMotion.standardEasing)
            )
            latestSwipePrevious.value?.invoke()
        } else {
            // With no previous video, a shorter 180 ms tween returns the page to the centre.
            pageOffsetFraction.animateTo(0f, tween(durationMillis = 180, easing = FentatroMotion.standardEasing))
        }

        VideoSwipeAction.Next -> if (latestSwipeNext.value != null) {
            pageOffsetFraction.animateTo(
                targetValue = -1f,
                animationSpec = tween(durationMillis = 280, easing = FentatroMotion.standardEasing)
            )
            latestSwipeNext.value?.invoke()
        } else {
            pageOffsetFraction.animateTo(0f, tween(durationMillis = 180, easing = FentatroMotion.standardEasing))
        }

        VideoSwipeAction.None ->
            pageOffsetFraction.animateTo(0f, tween(durationMillis = 180, easing = FentatroMotion.standardEasing))
    }
}
