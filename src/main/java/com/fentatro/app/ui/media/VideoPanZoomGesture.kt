/*
 * Turns pinch and drag gestures into zoom and pan of a video by writing shared scale and offset
 * state. Each gesture loops over pointer events until no pointer stays pressed. Two pressed
 * pointers start a transform and set the lock, while one pointer transforms only when zoomed and
 * past touch slop. Once started, every event is consumed.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

private class VideoPanZoomGesture(
    private val onTransformLockChange: (Boolean) -> Unit,
    private val videoScale: MutableFloatState,
    private val videoOffset: MutableState<Offset>,
    private val viewportWidth: MutableIntState,
    private val viewportHeight: MutableIntState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            awaitFirstDown(requireUnconsumed = false)
            var totalPan = Offset.Zero
            var transformStarted = false
            do {
                val event = awaitPointerEvent()
                val pressedCount = event.changes.count { it.pressed }
                val pan = event.calculatePan()
                totalPan += pan
                val shouldHandlePinch = pressedCount >= 2
                // totalPan accumulates from the first down, so slow drags still cross slop; at
                // scale 1 a drag never starts a transform and stays unconsumed for other handlers.
                val shouldHandlePan =
                    videoScale.floatValue > 1.01f &&
                        hypot(totalPan.x, totalPan.y) >= viewConfiguration.touchSlop
                if (shouldHandlePinch) {
                    transformStarted = true
                    onTransformLockChange(true)
                } else if (shouldHandlePan) {
                    transformStarted = true
                }
                if (transformStarted) {
                    val zoom = event.calculateZoom()
                    // Clamped to 1..4, so scale 3 with zoom 1.5 gives 4.5 and is stored as 4.
                    val nextScale = (videoScale.floatValue * zoom).coerceIn(1f, 4f)
                    event.changes.forEach { it.consume() }
                    // Scales near 1 snap to exactly 1 and recenter, so leftover zoom cannot enable
                    // panning.
                    if (nextScale <= 1.01f) {
                        videoScale.floatValue = 1f
                        videoOffset.value = Offset.Zero
                    } else {
                        val zoomDelta = nextScale / videoScale.floatValue
                        val nextOffset = (videoOffset.value * zoomDelta) + pan
                        // Keep the scaled video covering the viewport.
                        val maxX = viewportWidth.intValue * (nextScale - 1f) / 2f
                        val maxY = viewportHeight.intValue * (nextScale - 1f) / 2f
                        videoScale.floatValue = nextScale
                        videoOffset.value =
                            Offset(
                                x = nextOffset.x.coerceIn(-maxX, maxX),
                                y = nextOffset.y.coerceIn(-maxY, maxY),
                            )
                    }
                }
            } while (event.changes.isNotEmpty() && event.changes.any { it.pressed })
            // After release the lock stays on only while still zoomed.
            onTransformLockChange(videoScale.floatValue > 1.01f)
        }
    }
}
