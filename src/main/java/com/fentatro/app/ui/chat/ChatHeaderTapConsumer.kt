/*
 * Swallows every pointer change of a header gesture, from the first down (even one already
 * consumed) through the event where no pointer is pressed. That final event is consumed too, so
 * nothing beneath the header reacts.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumeChatHeaderTaps() {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    var event = awaitPointerEvent()
    while (true) {
        event.changes.forEach { change ->
            change.consume()
        }
        if (event.changes.none { it.pressed }) return
        event = awaitPointerEvent()
    }
}
