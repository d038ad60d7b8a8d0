/*
 * Ranks sessions by sessionListUpdatedAt of each session and its draft, reading the current draft
 * map from the Compose State on every comparison.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.State

import com.fentatro.app.data.chat.ChatDraftSummary
import com.fentatro.app.domain.models.ChatSession

// Orders sessions newest first, taking draft updates into account.
internal class SessionRecencyComparator(private val draftsBySessionIdState: State<Map<String, ChatDraftSummary>>) :
    Comparator<ChatSession> {
    override fun compare(o1: ChatSession, o2: ChatSession): Int {
        val secondUpdatedAt = sessionListUpdatedAt(o2, draftsBySessionIdState.value[o2.id])
        // The second session's time is passed first, so the later timestamp sorts earlier; a
        // session with no draft entry passes null.
        return compareValues(
            secondUpdatedAt,
            sessionListUpdatedAt(
                o1,
                draftsBySessionIdState.value[o1.id],
            ),
        )
    }
}
