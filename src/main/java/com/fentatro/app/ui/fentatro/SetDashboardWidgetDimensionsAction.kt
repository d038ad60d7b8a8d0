package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth

/**
 * Three-argument callback that forwards a widget with its chosen size and width to
 * setDashboardWidgetDimensions on the view model.
 */
internal class SetDashboardWidgetDimensionsAction(
    private val viewModel: FentatroViewModel,
) : (AgentDashboardWidget, AgentWidgetSize, AgentWidgetWidth) -> Unit {
    /**
     * Size and width arrive together, so both dimensions reach the view model in a single call.
     */
    override fun invoke(widget: AgentDashboardWidget, size: AgentWidgetSize, width: AgentWidgetWidth) {
        viewModel.setDashboardWidgetDimensions(widget, size, width)
    }
}
