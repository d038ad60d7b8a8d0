/*
 * Converts each DataStore Preferences snapshot into one AgentPreferences value and passes it to a
 * downstream collector. AgentPreferencesFlow installs one of these on every collect. Key objects
 * come from the shared AppPreferences instance. Plain flags and quiet-hour strings fall back to
 * inline defaults. Enum-like and encoded fields go through the fromStorage and decode helpers. No
 * state is kept between emissions, so each snapshot maps on its own.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import com.fentatro.app.data.agent.AgentAutomationLevel
import com.fentatro.app.data.agent.AgentCommunicationStyle
import com.fentatro.app.data.agent.AgentScenario
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps exactly one downstream collector, so each collect of the flow gets its own instance.
 */
internal class AgentPreferencesCollector(
    private val collector: FlowCollector<AgentPreferences>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    /**
     * Suspends until the downstream emit returns, so a slow consumer holds back the upstream
     * DataStore flow.
     */
    override suspend fun emit(value: Preferences) {
        // When a key is absent, setupCompleted and quietHoursEnabled fall back to false, every
        // notification flag to true, and quiet hours to 22:00–08:00. For example, an empty store
        // yields setup not completed with all eight notification kinds on.
        collector.emit(
            AgentPreferences(
                setupCompleted = value[preferences.agentSetupCompletedKey] ?: false,
                connectedServices = decodeAgentIntegrationTypes(value[preferences.agentConnectedServicesKey]),
                communicationStyle = AgentCommunicationStyle.fromStorage(value[preferences.agentCommunicationStyleKey]),
                automationLevel = AgentAutomationLevel.fromStorage(value[preferences.agentAutomationLevelKey]),
                criticalNotifications = value[preferences.agentCriticalNotificationsKey] ?: true,
                recommendationNotifications = value[preferences.agentRecommendationNotificationsKey] ?: true,
                dailySummaryNotifications = value[preferences.agentDailySummaryNotificationsKey] ?: true,
                integrationNotifications = value[preferences.agentIntegrationNotificationsKey] ?: true,
                telecomNotifications = value[preferences.agentTelecomNotificationsKey] ?: true,
                mailNotifications = value[preferences.agentMailNotificationsKey] ?: true,
                calendarNotifications = value[preferences.agentCalendarNotificationsKey] ?: true,
                healthNotifications = value[preferences.agentHealthNotificationsKey] ?: true,
                quietHoursEnabled = value[preferences.agentQuietHoursEnabledKey] ?: false,
                quietHoursStart = value[preferences.agentQuietHoursStartKey] ?: "22:00",
                quietHoursEnd = value[preferences.agentQuietHoursEndKey] ?: "08:00",
                scenario = AgentScenario.fromStorage(value[preferences.agentScenarioKey]),
                dashboardLayout = decodeAgentDashboardLayout(value[preferences.agentDashboardLayoutKey]),
                calendarWidgetPreferences = decodeCalendarWidgetPreferences(value[preferences.calendarWidgetPreferencesKey]),
            ),
        )
    }
}
