/*
 * Handles a dashboard widget's drag start and drag end by updating shared Compose state. Starting
 * a drag enters edit mode on this widget and copies the committed order into a preview that moves
 * update during the drag. Ending the drag either restores the preview or commits it to
 * localOrderState and reports it through onDashboardOrder.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class DashboardDragStateChange(
    private val widget: AgentDashboardWidget,
    private val onDashboardOrder: (List<AgentDashboardWidget>) -> Unit,
    private val editingState: MutableState<Boolean>,
    private val editingWidgetState: MutableState<AgentDashboardWidget?>,
    private val draggingWidgetState: MutableState<AgentDashboardWidget?>,
    private val localOrderState: MutableState<List<AgentDashboardWidget>>,
    private val dragPreviewOrderState: MutableState<List<AgentDashboardWidget>>,
    private val dragAutoScrollOffsetPxState: MutableFloatState,
    private val suppressDashboardPlacementAnimationsState: MutableState<Boolean>,
    private val dragAutoScrollSpeedPxState: MutableFloatState
) : (Boolean, Boolean) -> Unit {
    override fun invoke(dragging: Boolean, canceled: Boolean) {
        // Drag start seeds the preview from the current order; drag end commits it unless canceled.
        if (dragging) {
            editingState.value = true
            editingWidgetState.value = widget
            draggingWidgetState.value = widget
            dragPreviewOrderState.value = localOrderState.value
            dragAutoScrollOffsetPxState.floatValue = 0f
            suppressDashboardPlacementAnimationsState.value = false
            return
        }
        if (canceled) {
            dragPreviewOrderState.value = localOrderState.value
        } else {
            // Committing sets the animation-suppress flag, and it stays set until the next drag
            // start clears it.
            suppressDashboardPlacementAnimationsState.value = true
            localOrderState.value = dragPreviewOrderState.value
            onDashboardOrder(dragPreviewOrderState.value)
        }
        // Both outcomes clear the dragging widget and zero the auto-scroll speed and offset, but
        // they leave edit mode on.
        draggingWidgetState.value = null
        dragAutoScrollSpeedPxState.floatValue = 0f
        dragAutoScrollOffsetPxState.floatValue = 0f
    }
}
