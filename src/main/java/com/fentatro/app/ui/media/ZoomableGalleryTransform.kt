/*
 * Runs one pinch-and-pan gesture for a gallery image, writing scale and offsets into caller-owned
 * float states until every pointer lifts. Once it is transforming, it consumes all changes, keeps
 * scale within 1 to 5 and recomputes offsets through helpers using scale and view size. The lock
 * callback finally reports whether the image stays zoomed.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.zoomableGalleryTransform(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    onTransformLockChange: (Boolean) -> Unit
) {
    awaitFirstDown(requireUnconsumed = false)
    // An image already zoomed past the 1.01 threshold lets single-finger drags pan, since their
    // changes get consumed here.
    var transforming = scale.floatValue > 1.01f
    do {
        val event = awaitPointerEvent()
        val pointerCount = event.changes.count { it.pressed }
        // A multi-touch gesture starts a transform even when the image is not zoomed yet.
        if (pointerCount >= 2) {
            onTransformLockChange(true)
            transforming = true
        }
        if (transforming) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val panMultiplier = galleryTransformPanMultiplier(scale.floatValue)
            event.changes.forEach { change -> change.consume() }
            // calculateZoom gives a per-event ratio, so it is multiplied in; for example, 3.0 at
            // scale 2 yields 6, which is clamped to 5.
            scale.floatValue = (zoom * scale.floatValue).coerceIn(1f, 5f)
            if (scale.floatValue > 1.01f) {
                offsetX.floatValue = clampGalleryTransformOffset(
                    offsetX.floatValue + pan.x * panMultiplier,
                    scale.floatValue,
                    size.width.toFloat()
                )
                offsetY.floatValue = clampGalleryTransformOffset(
                    offsetY.floatValue + pan.y * panMultiplier,
                    scale.floatValue,
                    size.height.toFloat()
                )
            } else {
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
        }
    } while (event.changes.any { change -> change.pressed })
    // Near 1 the image snaps back fully, so a tiny leftover scale does not keep the lock held.
    if (scale.floatValue <= 1.01f) {
        scale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }
    onTransformLockChange(scale.floatValue > 1.01f)
}
