package com.fentatro.app.data.prefs

/** Persisted dashboard arrangement. */
data class AgentDashboardLayout(
    val order: List<AgentDashboardWidget> = activeAgentDashboardWidgets,
    val sizes: Map<AgentDashboardWidget, AgentWidgetSize> = emptyMap(),
    val widths: Map<AgentDashboardWidget, AgentWidgetWidth> = emptyMap(),
    val hidden: Set<AgentDashboardWidget> = emptySet(),
) {
    /**
     * Widgets with no stored size read as REGULAR, so sizes may leave most widgets out.
     */
    fun sizeOf(widget: AgentDashboardWidget): AgentWidgetSize =
        sizes[widget] ?: AgentWidgetSize.REGULAR

    /**
     * Widgets with no stored width read as FULL.
     */
    fun widthOf(widget: AgentDashboardWidget): AgentWidgetWidth =
        widths[widget] ?: AgentWidgetWidth.FULL

    companion object {
        /**
         * First-launch arrangement. The currency widget is compact, and every
         * active widget except the absence summary starts hidden.
         */
        val default = AgentDashboardLayout(
            sizes = mapOf(AgentDashboardWidget.CURRENCY to AgentWidgetSize.COMPACT),
            hidden = activeAgentDashboardWidgets.toSet() - AgentDashboardWidget.ABSENCE_SUMMARY,
        )
    }
}
