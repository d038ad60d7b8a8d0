/*
 * Callback that forwards a widget and a visibility flag to setDashboardWidgetVisible, so one
 * callback handles both showing and hiding.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class SetDashboardWidgetVisibleAction(
    private val viewModel: FentatroViewModel,
) : (AgentDashboardWidget, Boolean) -> Unit {
    override fun invoke(widget: AgentDashboardWidget, visible: Boolean) {
        viewModel.setDashboardWidgetVisible(widget, visible)
    }
}
