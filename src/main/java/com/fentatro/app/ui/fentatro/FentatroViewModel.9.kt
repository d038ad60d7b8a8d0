package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.agent.AgentAutomationLevel
import com.fentatro.app.data.agent.AgentCommunicationStyle
import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AgentDashboardWidget
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.data.prefs.AgentWidgetWidth
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.prefs.normalizeAgentWidgetOrder
import kotlinx.coroutines.launch

// This file shows part 8 of 10 of the FentatroViewModel class. This part holds the setters that
// push agent settings (communication style, automation, notifications, quiet hours) to the
// preferences, and the setters that reshape the dashboard layout.
// Members used here but declared in other parts:
//   fun scheduleNewsRefresh(Boolean, Boolean with a default value)
//   private fun updateDashboardLayout(transform: (AgentDashboardLayout) -> AgentDashboardLayout)
class FentatroViewModel(
    private val appPreferences: AppPreferences
) : ViewModel() {

    /**
     * Each setter launches a coroutine in viewModelScope and returns without waiting. A write
     * still running is cancelled when the ViewModel is cleared.
     */
    fun setCommunicationStyle(style: AgentCommunicationStyle) {
        viewModelScope.launch { appPreferences.setAgentCommunicationStyle(style) }
    }

    fun setAutomationLevel(level: AgentAutomationLevel) {
        viewModelScope.launch { appPreferences.setAgentAutomationLevel(level) }
    }

    fun setCriticalNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentCriticalNotifications(enabled) }
    }

    fun setRecommendationNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentRecommendationNotifications(enabled) }
    }

    fun setDailySummaryNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentDailySummaryNotifications(enabled) }
    }

    fun setIntegrationNotifications(enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentIntegrationNotifications(enabled) }
    }

    fun setServiceNotifications(type: AgentIntegrationType, enabled: Boolean) {
        viewModelScope.launch { appPreferences.setAgentServiceNotifications(type, enabled) }
    }

    /**
     * The start and end strings reach preferences without any checks here.
     */
    fun setQuietHours(enabled: Boolean, start: String, end: String) {
        viewModelScope.launch { appPreferences.setAgentQuietHours(enabled, start, end) }
    }

    fun setDashboardOrder(order: List<AgentDashboardWidget>) {
        // The order is normalized before it is stored, so callers may pass the raw list.
        updateDashboardLayout { it.copy(order = order.normalizeAgentWidgetOrder()) }
    }

    fun setDashboardWidgetDimensions(
        widget: AgentDashboardWidget,
        size: AgentWidgetSize,
        width: AgentWidgetWidth
    ) {
        // Map plus pair replaces any earlier entry for this widget. Size and width change in one
        // transform, so both land in the same layout update.
        updateDashboardLayout { layout ->
            layout.copy(sizes = layout.sizes + (widget to size), widths = layout.widths + (widget to width))
        }
    }

    fun setDashboardWidgetVisible(widget: AgentDashboardWidget, visible: Boolean) {
        // Taking away a widget that is not hidden leaves the hidden collection unchanged.
        updateDashboardLayout { layout ->
            layout.copy(hidden = if (visible) layout.hidden - widget else layout.hidden + widget)
        }
        // Only showing NEWS starts a refresh. Hiding it, or changing any other widget, does not.
        if (widget == AgentDashboardWidget.NEWS && visible) scheduleNewsRefresh(false)
    }

}
