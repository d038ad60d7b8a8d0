package com.fentatro.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Waits for a first down, then until no pointer is pressed any more.
private suspend fun AwaitPointerEventScope.awaitPressedPointers() {
    // With requireUnconsumed = false, a down already consumed by another handler still starts the
    // wait.
    awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent()
    }
}
