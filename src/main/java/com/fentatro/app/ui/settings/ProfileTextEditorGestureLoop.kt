/*
 * Runs a new tap tracker for each gesture on the pointer scope; awaitEachGesture starts the block
 * again once every pointer is up.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

class ProfileTextEditorGestureLoop : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitEachGesture {
            with(ProfileTextEditorTapTracker()) { track() }
        }
    }
}
