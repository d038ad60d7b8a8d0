/*
 * Lets a collector of draft-summary maps receive lists, turning each emitted list into a map by
 * session id before passing it on.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.ChatDraftSummary
import kotlinx.coroutines.flow.FlowCollector

private class SessionListViewModelSpecialMapCollector<T>(
    private val collector: FlowCollector<Map<String, ChatDraftSummary>>
) : FlowCollector<List<ChatDraftSummary>> {
    override suspend fun emit(value: List<ChatDraftSummary>) = collector.emit(chatDraftSummariesBySessionId(value))
}
