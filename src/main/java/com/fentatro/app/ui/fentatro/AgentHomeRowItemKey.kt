package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentDashboardRow

/** Maps a lazy list index to the stable key of the dashboard row at that position. */
internal class AgentHomeRowItemKey(
    private val key: (AgentDashboardRow) -> Any,
    private val items: List<AgentDashboardRow>,
) : (Int) -> Any {
    /**
     * Reads items on every call; the index must be valid for this list.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
