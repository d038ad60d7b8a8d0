/*
 * Holds one agent event with its source, priority, status, actions and chat context.
 */
package com.fentatro.app.data.agent

import java.time.Instant

/**
 * Metadata defaults to an empty map, and an event starts unread and unresolved unless these flags
 * are passed.
 */
data class AgentEvent(
    val id: String,
    val source: AgentSource,
    val type: AgentEventType,
    val priority: AgentPriority,
    val title: String,
    val summary: String,
    val details: String,
    val status: AgentEventStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
    val requiresUserAction: Boolean,
    val primaryAction: AgentAction?,
    val secondaryActions: List<AgentAction>,
    val chatContext: AgentChatContext,
    val metadata: Map<String, String> = emptyMap(),
    val isRead: Boolean = false,
    val isResolved: Boolean = false
)
