/*
 * Click callback that turns editing on and selects its bound widget for editing;
 * FinishEditingWidget clears both values again.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class StartEditingWidget(
    private val widget: AgentDashboardWidget,
    private val editing: MutableState<Boolean>,
    private val editingWidget: MutableState<AgentDashboardWidget?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = true
        editingWidget.value = widget
    }
}
