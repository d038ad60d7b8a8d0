package com.fentatro.app.data.calendar

import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.prefs.AgentPreferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Adds the calendar integration to the connected services and waits until the observed
 * preferences confirm it.
 */
internal suspend fun addCalendarIntegrationAndAwaitState(
    agentPreferences: StateFlow<AgentPreferences?>,
    persistConnectedServices: suspend (Set<AgentIntegrationType>) -> Unit
) {
    val current = agentPreferences.filterNotNull().first()
    // Already connected: nothing is persisted.
    if (current.connectedServices.contains(AgentIntegrationType.CALENDAR)) return

    val desired = current.connectedServices + AgentIntegrationType.CALENDAR
    persistConnectedServices(desired)
    // Suspends until the flow reflects the write. containsAll lets services added concurrently
    // pass. If the write never appears, this never returns.
    agentPreferences
        .filterNotNull()
        .first { it.connectedServices.containsAll(desired) }
}

internal const val CALENDAR_DISCLOSURE_V1_ACCEPTED_DEFAULT = false

internal fun isCalendarDataAccessAllowed(
    disclosureAccepted: Boolean,
    systemPermissionGranted: Boolean
): Boolean {
    // Both the disclosure acceptance and the system permission are required.
    return disclosureAccepted && systemPermissionGranted
}

internal const val CALENDAR_CONSENT_PREFERENCES = "calendar_consent_preferences"
private const val KEY_CALENDAR_DISCLOSURE_V1_ACCEPTED = "calendar_disclosure_v1_accepted"
