/*
 * Holds every agent setting as one immutable value: setup state, connected services, tone,
 * automation level, per-category notification switches, quiet hours, scenario and dashboard
 * arrangement.
 */
package com.fentatro.app.data.prefs

import com.fentatro.app.data.agent.AgentAutomationLevel
import com.fentatro.app.data.agent.AgentCommunicationStyle
import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.agent.AgentScenario

/**
 * Every field has a default, so AgentPreferences() is a complete starting value with notifications
 * on and quiet hours off. Quiet hours are plain strings, "22:00" to "08:00" by default, a span
 * that crosses midnight, and nothing here checks their format.
 */
data class AgentPreferences(
    val setupCompleted: Boolean = false,
    val connectedServices: Set<AgentIntegrationType> = emptySet(),
    val communicationStyle: AgentCommunicationStyle = AgentCommunicationStyle.FRIENDLY,
    val automationLevel: AgentAutomationLevel = AgentAutomationLevel.SUGGEST,
    val criticalNotifications: Boolean = true,
    val recommendationNotifications: Boolean = true,
    val dailySummaryNotifications: Boolean = true,
    val integrationNotifications: Boolean = true,
    val telecomNotifications: Boolean = true,
    val mailNotifications: Boolean = true,
    val calendarNotifications: Boolean = true,
    val healthNotifications: Boolean = true,
    val quietHoursEnabled: Boolean = false,
    val quietHoursStart: String = "22:00",
    val quietHoursEnd: String = "08:00",
    val scenario: AgentScenario = AgentScenario.MULTIPLE_ATTENTION,
    val dashboardLayout: AgentDashboardLayout = AgentDashboardLayout.default,
    val calendarWidgetPreferences: CalendarWidgetPreferences = CalendarWidgetPreferences()
)
