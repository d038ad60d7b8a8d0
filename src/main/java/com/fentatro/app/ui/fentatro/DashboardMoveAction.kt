/*
 * Moves a dashboard widget by one step, or to an end of the order, in response to a move request.
 * The invoke reads the drag preview order when this widget is the one being dragged and the
 * committed local order otherwise. It computes the new order with moveAgentDashboardWidget and
 * writes the result back to the same state it read.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState

import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentWidgetWidth
import com.fentatro.app.data.prefs.moveAgentWidgetAmong
import kotlin.math.sign

internal class DashboardMoveAction(
    private val widget: AgentDashboardWidget,
    private val availableWidgets: List<AgentDashboardWidget>,
    private val dashboardLayout: AgentDashboardLayout,
    private val draggingWidgetState: MutableState<AgentDashboardWidget?>,
    private val dragPreviewOrderState: MutableState<List<AgentDashboardWidget>>,
    private val localOrderState: MutableState<List<AgentDashboardWidget>>
) : (Int, Boolean) -> Boolean {
    override fun invoke(direction: Int, movePage: Boolean): Boolean {
        val activeOrder = if (draggingWidgetState.value == widget) {
            dragPreviewOrderState.value
        } else {
            localOrderState.value
        }
        val moved = moveAgentDashboardWidget(
            activeOrder,
            widget,
            direction,
            movePage,
            availableWidgets,
            dashboardLayout.hidden,
            dashboardLayout::widthOf
        )
        // The returned flag is true only when the new list differs from the list that was read,
        // compared by equality.
        val changed = moved != activeOrder
        if (draggingWidgetState.value == widget) {
            dragPreviewOrderState.value = moved
        } else {
            localOrderState.value = moved
        }
        return changed
    }
}

/**
 * Moves [widget] one slot in [direction] among the visible available widgets, or to the first or
 * last visible slot when [movePage] is set. Hidden widgets keep their places; widths do not change
 * how far a widget moves.
 */
internal fun moveAgentDashboardWidget(
    order: List<AgentDashboardWidget>,
    widget: AgentDashboardWidget,
    direction: Int,
    movePage: Boolean,
    availableWidgets: List<AgentDashboardWidget>,
    hidden: Set<AgentDashboardWidget>,
    widthOf: (AgentDashboardWidget) -> AgentWidgetWidth,
): List<AgentDashboardWidget> {
    val movable = availableWidgets.filterTo(mutableSetOf()) { it !in hidden }
    // With movePage set, the step count is the number of movable widgets, signed by the direction.
    // For example, 5 movable widgets and direction -3 give -5 steps.
    val steps = if (movePage) direction.sign * movable.size else direction
    return moveAgentWidgetAmong(order, widget, steps, movable)
}
