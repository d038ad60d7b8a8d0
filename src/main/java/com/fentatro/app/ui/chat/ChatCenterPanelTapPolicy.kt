package com.fentatro.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** A press counts as a tap while the pointer never moved past the touch slop. */
internal fun isChatCenterPanelTapWithinSlop(maxDistanceFromDownPx: Float, touchSlopPx: Float): Boolean =
    maxDistanceFromDownPx <= touchSlopPx

/**
 * The open center panel is dismissed by a single tap that starts and ends outside both the
 * center island and the panel.
 */
internal fun shouldDismissChatCenterPanelOnTap(
    shouldDismiss: Boolean,
    isSinglePressTap: Boolean,
    downPositionInWindow: Offset,
    releasePositionInWindow: Offset,
    centerIslandBoundsInWindow: Rect,
    centerPanelBoundsInWindow: Rect,
): Boolean {
    if (!shouldDismiss || !isSinglePressTap) return false
    fun outside(position: Offset): Boolean =
        !centerIslandBoundsInWindow.contains(position) && !centerPanelBoundsInWindow.contains(position)
    return outside(downPositionInWindow) && outside(releasePositionInWindow)
}
