package com.fentatro.app.ui.settings

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class ProfileTextEditorTapTracker :
    suspend (AwaitPointerEventScope) -> Unit {
    override suspend fun invoke(
        scope: AwaitPointerEventScope
    ) {
        // requireUnconsumed = false lets tracking begin even if another handler already consumed
        // the down.
        scope.awaitFirstDown(requireUnconsumed = false)
        // Wait until every pointer has been released.
        var event = scope.awaitPointerEvent()
        // Events are only read, never consumed.
        while (event.changes.any { it.pressed }) {
            event = scope.awaitPointerEvent()
        }
    }
}
