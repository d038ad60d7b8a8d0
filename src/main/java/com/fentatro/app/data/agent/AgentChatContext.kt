/*
 * Event details and a start prompt for opening a chat; extras default empty, web search off.
 */
package com.fentatro.app.data.agent

data class AgentChatContext(
    val eventId: String,
    val source: AgentSource,
    val type: AgentEventType,
    val title: String,
    val summary: String,
    val relatedData: Map<String, String> = emptyMap(),
    val suggestedActions: List<String> = emptyList(),
    val startPrompt: String,
    val webSearchEnabled: Boolean = false
)
