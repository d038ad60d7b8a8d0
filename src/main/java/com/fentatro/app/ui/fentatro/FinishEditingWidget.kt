/*
 * Leaves widget editing by clearing the edit flag and the selected widget, then passes the locally
 * held widget order to the callback.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class FinishEditingWidget(
    private val onDashboardOrder: (List<AgentDashboardWidget>) -> Unit,
    private val editing: MutableState<Boolean>,
    private val editingWidget: MutableState<AgentDashboardWidget?>,
    private val localOrder: MutableState<List<AgentDashboardWidget>>,
) : () -> Unit {
    override fun invoke() {
        editing.value = false
        editingWidget.value = null
        // The order is read when this runs, so reordering done while editing is included.
        onDashboardOrder(localOrder.value)
    }
}
