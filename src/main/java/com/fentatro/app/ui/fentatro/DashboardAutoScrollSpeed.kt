/*
 * Turns the pointer's vertical position during a widget drag into an auto-scroll speed stored in
 * dragAutoScrollSpeedPxState. The invoke reads the shared dragging-widget and viewport-edge
 * states, and only the widget currently being dragged gets a nonzero speed. The top-level function
 * dashboardEdgeAutoScrollSpeed maps a position to a speed.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class DashboardAutoScrollSpeed(
    private val widget: AgentDashboardWidget,
    private val autoScrollBottomInsetPx: Float,
    private val autoScrollEdgePx: Float,
    private val autoScrollMaxSpeedPx: Float,
    private val draggingWidgetState: MutableState<AgentDashboardWidget?>,
    private val dashboardViewportBottomPxState: MutableFloatState,
    private val dashboardViewportTopPxState: MutableFloatState,
    private val dragAutoScrollSpeedPxState: MutableFloatState
) : (Float?) -> Unit {
    override fun invoke(pointerY: Float?) {
        // A null pointer, a different dragged widget, or a viewport whose bottom is not below its
        // top all reset the speed to 0. The bottom edge is raised by autoScrollBottomInsetPx
        // before the edge band applies.
        dragAutoScrollSpeedPxState.floatValue =
            if (pointerY != null && draggingWidgetState.value == widget &&
                !(dashboardViewportBottomPxState.floatValue <= dashboardViewportTopPxState.floatValue)
            ) {
                dashboardEdgeAutoScrollSpeed(
                    pointerY,
                    dashboardViewportTopPxState.floatValue,
                    dashboardViewportBottomPxState.floatValue - autoScrollBottomInsetPx,
                    autoScrollEdgePx,
                    autoScrollMaxSpeedPx
                )
            } else {
                0f
            }
    }
}

/**
 * Negative near the top edge, positive near the bottom edge, zero in between; the speed grows
 * linearly from 0 at the inner side of an edge band to [maxSpeedPx] at the viewport border.
 */
internal fun dashboardEdgeAutoScrollSpeed(
    pointerY: Float,
    viewportTop: Float,
    viewportBottom: Float,
    edgePx: Float,
    maxSpeedPx: Float,
): Float = when {
    // With top 0, edgePx 100 and maxSpeedPx 20, pointerY 25 gives -20 * (75 / 100) = -15, and the
    // clamp holds pointers beyond the border at full speed.
    pointerY < viewportTop + edgePx ->
        -maxSpeedPx * ((viewportTop + edgePx - pointerY) / edgePx).coerceIn(0f, 1f)
    pointerY > viewportBottom - edgePx ->
        maxSpeedPx * ((pointerY - (viewportBottom - edgePx)) / edgePx).coerceIn(0f, 1f)
    else -> 0f
}
