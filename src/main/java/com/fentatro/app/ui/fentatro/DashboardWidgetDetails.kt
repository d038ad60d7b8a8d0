/*
 * Bundles one dashboard widget with its title, summary, agent source, label-value fact pairs,
 * highlight lines and the chat context that goes with it.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.prefs.AgentDashboardWidget

data class DashboardWidgetDetails(
    val widget: AgentDashboardWidget,
    val title: String,
    val summary: String,
    val source: AgentSource,
    val facts: List<Pair<String, String>>,
    val highlights: List<String>,
    val chatContext: AgentChatContext
)
