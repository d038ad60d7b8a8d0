/*
 * Describes one connected service by its kind, connection state, last sync time, permissions,
 * accounts and any current issue.
 */
package com.fentatro.app.data.agent

import java.time.Instant

data class AgentIntegration(
    val id: String,
    val name: String,
    val type: AgentIntegrationType,
    val connectionStatus: AgentConnectionStatus,
    val lastSyncAt: Instant?,
    val isEnabled: Boolean,
    val permissions: List<String>,
    val accounts: List<String>,
    val currentIssue: String?,
    val summary: String
)
