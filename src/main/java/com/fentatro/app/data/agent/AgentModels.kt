/*
 * Extension helpers for agent data: one builds the visible discussion prompt, the other orders
 * events by priority.
 */
package com.fentatro.app.data.agent

fun AgentChatContext.discussionVisibleText(): String {
    // A blank title returns the fallback immediately; otherwise it is trimmed and capped at 80
    // characters.
    val subject = title.trim().take(80).ifBlank { return "Обсуди карточку Ермолая" }
    return when {
        eventId.startsWith("dashboard-") -> "Обсуди виджет «$subject»"
        else -> "Обсуди «$subject»"
    }
}

/**
 * Orders events by higher weight first, then action-required, then newest.
 */
fun List<AgentEvent>.prioritySorted(): List<AgentEvent> = sortedWith(
    compareByDescending<AgentEvent> { it.priority.weight }
        .thenByDescending { it.requiresUserAction }
        .thenByDescending { it.updatedAt },
)
