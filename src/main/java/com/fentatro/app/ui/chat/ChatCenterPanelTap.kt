/*
 * Tracks one gesture in the initial pass, before child elements see it, following the first
 * pointer until it lifts or disappears. While it does, it keeps the farthest distance from the
 * down position and whether any event had more than one change. After a real release, it moves the
 * down and release positions into window coordinates using the chat root origin. It then asks
 * shouldDismissChatCenterPanelOnTap, which gets the single-press flag only if the slop check also
 * passes. On dismissal it consumes the release and calls the dismiss callback currently held in
 * state.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.handleChatCenterPanelTap(
    currentChatRootOriginInWindow: State<Offset?>,
    currentCenterIslandBoundsInWindow: State<Rect>,
    currentCenterPanelBoundsInWindow: State<Rect>,
    currentDismissCenterPanel: State<() -> Unit>
) {
    // Not requiring an unconsumed down means the gesture is still tracked when a child has already
    // consumed it.
    val down = awaitFirstDown(
        requireUnconsumed = false,
        pass = PointerEventPass.Initial
    )
    var pointerId = down.id
    var maxDistanceFromDown = 0f
    var releasePosition: Offset? = null
    var releaseChange: PointerInputChange = down
    var sawSinglePointer = true
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // A multi-touch event clears the flag for good, even though the tracked pointer keeps
        // being followed.
        if (event.changes.size != 1) {
            sawSinglePointer = false
        }
        // If the tracked pointer is gone, the loop ends with releasePosition still null, so
        // nothing is dismissed.
        val trackedChange = event.changes.firstOrNull { it.id == pointerId }
            ?: break
        maxDistanceFromDown = max(
            maxDistanceFromDown,
            (trackedChange.position - down.position).getDistance()
        )
        if (!trackedChange.pressed) {
            // Only a pressed-to-released change counts as a release.
            if (trackedChange.previousPressed) {
                releasePosition = trackedChange.position
                releaseChange = trackedChange
            }
            break
        }
    }

    val chatRootOriginInWindow = currentChatRootOriginInWindow.value ?: return
    val releaseLocalOffset = releasePosition ?: return
    val shouldDismiss = shouldDismissChatCenterPanelOnTap(
        shouldDismiss = true,
        isSinglePressTap = sawSinglePointer &&
            isChatCenterPanelTapWithinSlop(
                maxDistanceFromDownPx = maxDistanceFromDown,
                touchSlopPx = viewConfiguration.touchSlop
            ),
        downPositionInWindow = down.position + chatRootOriginInWindow,
        releasePositionInWindow = releaseLocalOffset + chatRootOriginInWindow,
        centerIslandBoundsInWindow = currentCenterIslandBoundsInWindow.value,
        centerPanelBoundsInWindow = currentCenterPanelBoundsInWindow.value
    )
    if (shouldDismiss) {
        // Consuming here in the initial pass lets later handlers see that the tap was already
        // handled.
        releaseChange.consume()
        currentDismissCenterPanel.value.invoke()
    }
}
