package com.fentatro.app.data.prefs

/**
 * Bundles one dashboard widget with its decoded size, width and visibility.
 */
internal data class DecodedAgentDashboardWidget(
    val widget: AgentDashboardWidget,
    val size: AgentWidgetSize,
    val width: AgentWidgetWidth,
    val visible: Boolean,
)
