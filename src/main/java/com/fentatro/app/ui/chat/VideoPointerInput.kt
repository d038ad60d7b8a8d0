/*
 * Turns touch input on a video page into zooming or page swiping. Two-finger pinches, and drags
 * while already zoomed, scale and pan the video within viewport bounds. One-finger horizontal
 * drags move the page offset and, on release, start a coroutine that settles the swipe. During a
 * drag, progress goes into dragPageOffsetFraction; on release it is either handed to
 * settleVideoSwipe or cleared to null. The launched job is stored in pageTransitionJob, and each
 * new gesture checks whether that job is still active.
 */
package com.fentatro.app.ui.chat

import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.media.mixedMediaSwipeThresholdPx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

private suspend fun PointerInputScope.detectVideoPointerInput(
    pageOffsetFraction: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    pageTransitionJob: MutableState<Job?>,
    dragPageOffsetFraction: MutableState<Float?>,
    videoScale: MutableFloatState,
    videoOffset: MutableState<Offset>,
    viewportWidth: MutableIntState,
    viewportHeight: MutableIntState,
    isPlaying: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    latestSwipePrevious: State<() -> Unit>,
    latestSwipeNext: State<() -> Unit>
) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        if (videoTransitionBlocksNewGesture(pageTransitionJob.value?.isActive == true)) {
            // A running page transition swallows the whole gesture.
            do {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
            return@awaitEachGesture
        }
        // Seeding the drag fraction with the current animated offset makes a drag that starts
        // mid-animation continue from where the page is.
        dragPageOffsetFraction.value = pageOffsetFraction.value
        var pan = Offset.Zero
        // Video that is already zoomed counts as pinching from the first event, so one-finger
        // drags pan the picture instead of swiping pages; 1.01 allows for float error around scale
        // 1.
        var pinching = videoScale.floatValue > 1.01f
        var horizontalSwipe = false

        do {
            val event = awaitPointerEvent()
            // Once a second pointer is down, pinching stays true for the rest of the gesture, even
            // if a finger lifts.
            if (event.changes.count { it.pressed } >= 2) pinching = true
            val eventPan = event.calculatePan()
            if (pinching) {
                val zoom = event.calculateZoom()
                val newScale = (videoScale.floatValue * zoom).coerceIn(1f, 3f)
                // Near scale 1 the zoom snaps back fully and the offset is reset, so no panned
                // position is left behind.
                if (newScale <= 1.01f) {
                    videoScale.floatValue = 1f
                    videoOffset.value = Offset.Zero
                } else {
                    // The old offset is scaled by the zoom change so the same content stays under
                    // the fingers. It is then clamped to half the extra size: at width 1000 and
                    // scale 2, maxX is 1000 * 1 / 2 = 500.
                    val scaleChange = newScale / videoScale.floatValue
                    val moved = videoOffset.value * scaleChange + eventPan
                    val maxX = viewportWidth.intValue * (newScale - 1f) / 2f
                    val maxY = viewportHeight.intValue * (newScale - 1f) / 2f
                    videoScale.floatValue = newScale
                    videoOffset.value = Offset(moved.x.coerceIn(-maxX, maxX), moved.y.coerceIn(-maxY, maxY))
                }
                event.changes.forEach { it.consume() }
            } else {
                pan += eventPan
                // The horizontal lock needs both touch slop and a mostly horizontal pan. For
                // example, pan (20, 15) locks because 20 > 15 * 1.15 = 17.25, provided slop is
                // under 20.
                if (!horizontalSwipe && abs(pan.x) > viewConfiguration.touchSlop && abs(pan.x) > abs(pan.y) * 1.15f) {
                    horizontalSwipe = true
                }
                // Until the lock, changes stay unconsumed, so other pointer handlers can still
                // react to them.
                if (horizontalSwipe) event.changes.forEach { it.consume() }
                // The width check avoids dividing by zero before the viewport is measured. The
                // fraction is updated even without the lock, so for example pan.x -300 at width
                // 1000 gives -0.3.
                if (viewportWidth.intValue > 0) {
                    dragPageOffsetFraction.value = (pan.x / viewportWidth.intValue).coerceIn(-1f, 1f)
                }
            }
        } while (event.changes.any { it.pressed })

        // A swipe is settled only for a gesture that never pinched and ends at unzoomed scale.
        if (!pinching && videoScale.floatValue <= 1.01f) {
            val startFraction = dragPageOffsetFraction.value ?: pageOffsetFraction.value
            val action = videoSwipeAction(
                dragX = pan.x,
                dragY = pan.y,
                thresholdPx = mixedMediaSwipeThresholdPx(viewportWidth.intValue, 56.dp.toPx()),
                playing = isPlaying.value
            )
            // Storing the job lets the gesture check above swallow new touches until settling
            // finishes.
            pageTransitionJob.value = coroutineScope.launch {
                settleVideoSwipe(
                    action = action,
                    pageOffsetFraction = pageOffsetFraction,
                    releasedOffset = startFraction,
                    videoView = videoView,
                    isPlaying = isPlaying,
                    dragPageOffsetFraction = dragPageOffsetFraction,
                    latestSwipePrevious = latestSwipePrevious,
                    latestSwipeNext = latestSwipeNext
                )
            }
        } else {
            // Zoom gestures clear the drag fraction, so the page falls back to pageOffsetFraction.
            dragPageOffsetFraction.value = null
        }
    }
}
