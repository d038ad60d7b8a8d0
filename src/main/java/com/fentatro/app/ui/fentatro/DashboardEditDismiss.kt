/*
 * Dismissing a widget's editor hides that widget by passing false to onWidgetVisible. It then
 * leaves edit mode and clears which widget is being edited.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState

import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class DashboardEditDismiss(
    private val onWidgetVisible: (AgentDashboardWidget, Boolean) -> Unit,
    private val widget: AgentDashboardWidget,
    private val editingState: MutableState<Boolean>,
    private val editingWidgetState: MutableState<AgentDashboardWidget?>
) : () -> Unit {
    override fun invoke() {
        onWidgetVisible(widget, false)
        editingState.value = false
        editingWidgetState.value = null
    }
}
