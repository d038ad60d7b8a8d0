/*
 * Holds an immutable snapshot of texts, event lists, integrations and telecom accounts, stamped
 * with the Instant it was loaded.
 */
package com.fentatro.app.data.agent

import java.time.Instant

/**
 * Only staleIntegrationIds has a default, an empty set, so callers that leave it out get no stale
 * IDs.
 */
data class AgentWorkspace(
    val greeting: String,
    val presenceLine: String,
    val absenceSummary: AgentAbsenceSummary?,
    val attentionEvents: List<AgentEvent>,
    val integrationEvents: List<AgentEvent>,
    val integrations: List<AgentIntegration>,
    val telecomAccounts: List<TelecomAccount>,
    val calmMessage: String?,
    val loadedAt: Instant,
    val staleIntegrationIds: Set<String> = emptySet()
)
