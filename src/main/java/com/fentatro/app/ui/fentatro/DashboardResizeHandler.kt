/*
 * Binds one dashboard widget to the dimensions callback, so a resize control reports only the new
 * size and width and the widget is supplied here.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth

internal class DashboardResizeHandler(
    private val onWidgetDimensions: (AgentDashboardWidget, AgentWidgetSize, AgentWidgetWidth) -> Unit,
    private val widget: AgentDashboardWidget
) : (AgentWidgetSize, AgentWidgetWidth) -> Unit {
    override fun invoke(resized: AgentWidgetSize, resizedWidth: AgentWidgetWidth) {
        onWidgetDimensions(widget, resized, resizedWidth)
    }
}
