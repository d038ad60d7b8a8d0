/*
 * Adds a pointer handler for the voice overlay that claims each gesture in the Initial pass and
 * follows the first pointer down until it lifts or disappears. It calls onTap only when that
 * gesture ends as a tap.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

// Consumes every pointer event and reports a single-pointer tap that stayed within touch slop.
internal fun Modifier.voiceConversationOverlayGesture(
    tapEnabled: Boolean,
    onTap: () -> Unit,
): Modifier = pointerInput(tapEnabled, onTap) {
    // Keying pointerInput on tapEnabled and onTap restarts this loop when either changes, so the
    // checks below always see current values.
    awaitEachGesture {
        val firstDown = awaitFirstDown(
            requireUnconsumed = false,
            pass = PointerEventPass.Initial,
        )
        val pointerId = firstDown.id
        val downPosition = firstDown.position
        firstDown.consume()

        var tracksSinglePointer = true
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // Any frame with more than one change rules out the tap for the rest of the gesture,
            // even after the extra finger lifts.
            if (event.changes.size != 1) {
                tracksSinglePointer = false
            }
            val change = event.changes.firstOrNull { it.id == pointerId }
            event.changes.forEach { it.consume() }

            // If the tracked pointer drops out of the event, the gesture ends with no tap.
            if (change == null) return@awaitEachGesture

            if ((change.position - downPosition).getDistance() > viewConfiguration.touchSlop) {
                tracksSinglePointer = false
            }
            if (!change.pressed) {
                if (tapEnabled && tracksSinglePointer && change.previousPressed) onTap()
                return@awaitEachGesture
            }
        }
    }
}
