/*
 * Turns taps on the image viewer into state changes: a double tap restores the unzoomed view at
 * zero offset and shows the controls, while a single tap flips control visibility.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectTapToResetOrToggleControls(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    controlsVisible: MutableState<Boolean>
) {
    // Because onDoubleTap is supplied, onTap fires only after a double tap is ruled out.
    detectTapGestures(
        onDoubleTap = {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
            controlsVisible.value = true
        },
        onTap = {
            controlsVisible.value = !controlsVisible.value
        }
    )
}
