/*
 * One dashboard row of one or two widgets, checked on construction.
 */
package com.fentatro.app.data.prefs

data class AgentDashboardRow(val widgets: List<AgentDashboardWidget>) {
    init {
        require(widgets.isNotEmpty())
        require(widgets.size <= 2)
    }
}
