/*
 * Holds an agent activity digest: text, details and counts; isViewed defaults to false.
 */
package com.fentatro.app.data.agent

data class AgentAbsenceSummary(
    val title: String,
    val shortText: String,
    val details: List<String>,
    val processedEvents: Int,
    val connectedServices: Int,
    val attentionCount: Int,
    val automatedCount: Int,
    val isViewed: Boolean = false
)
