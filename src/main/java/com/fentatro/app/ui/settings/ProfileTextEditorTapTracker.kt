package com.fentatro.app.ui.settings

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class ProfileTextEditorTapTracker {
    // An extension on the restricted scope, so its suspend calls run on that scope.
    suspend fun AwaitPointerEventScope.track() {
        // requireUnconsumed = false lets tracking begin even if another handler already consumed
        // the down.
        awaitFirstDown(requireUnconsumed = false)
        // Wait until every pointer has been released.
        var event = awaitPointerEvent()
        // Events are only read, never consumed.
        while (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        }
    }
}
