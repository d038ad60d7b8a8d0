package com.fentatro.app.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private class ConsumePointerEvents {
    // Swallows every pointer change so nothing underneath receives input.
    suspend operator fun invoke(scope: AwaitPointerEventScope) {
        // Never exits by itself; it ends only when the enclosing pointer-input coroutine is
        // cancelled.
        while (true) {
            val event = scope.awaitPointerEvent()
            event.changes.forEach { change ->
                change.consume()
            }
        }
    }
}
