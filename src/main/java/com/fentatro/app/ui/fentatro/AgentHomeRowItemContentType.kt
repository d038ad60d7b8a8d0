package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentDashboardRow

/** Maps a lazy list index to the content type of the dashboard row at that position. */
internal class AgentHomeRowItemContentType(
    private val contentType: (AgentDashboardRow) -> Any?,
    private val items: List<AgentDashboardRow>,
) : (Int) -> Any? {
    /**
     * Reads items on every call; the index must be valid for this list. A null content type is
     * passed through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
