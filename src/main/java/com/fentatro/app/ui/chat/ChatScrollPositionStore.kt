/*
 * Keeps one process-wide scroll anchor per session id, with every access synchronized on the
 * object. The map holds at most 48 entries. Because it is access-ordered, both save and get mark a
 * session as recently used, and the least recently used session is dropped first.
 */
package com.fentatro.app.ui.chat

object ChatScrollPositionStore {
    private const val MAX_ENTRIES = 48

    // Access-ordered, so the least recently used session is evicted first.
    private val anchors = object : LinkedHashMap<String, ChatScrollAnchor>(
        MAX_ENTRIES,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, ChatScrollAnchor>?
        ): Boolean = size > MAX_ENTRIES
    }

    @Synchronized
    fun save(sessionId: String, anchor: ChatScrollAnchor) {
        // Blank session or message ids are ignored without error. Negative offsets are stored as
        // zero, so -15 becomes 0.
        if (sessionId.isBlank() || anchor.messageId.isBlank()) return
        anchors[sessionId] = anchor.copy(scrollOffset = anchor.scrollOffset.coerceAtLeast(0))
    }

    @Synchronized
    fun get(sessionId: String): ChatScrollAnchor? = anchors[sessionId]
}
