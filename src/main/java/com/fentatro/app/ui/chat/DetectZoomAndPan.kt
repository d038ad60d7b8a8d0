/*
 * Applies pinch zoom to the shared scale and moves the shared offsets by the drag only while
 * zoomed in.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectZoomAndPan(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        if (scale.floatValue > 1f) {
            offsetX.floatValue += pan.x
            offsetY.floatValue += pan.y
        } else {
            // At scale 1 the offsets reset, so an unzoomed image never stays shifted.
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    }
}
