package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

/**
 * Hosts the per-active-session metadata fan-out from the repository's session flow.
 */
internal class ChatSessionObserver(
    private val model: ChatViewModel,
) {
    suspend fun observe(sessionId: String?) {
        // Without an active session id nothing is observed.
        if (sessionId == null) return
        var stored = false
        // Each emission re-resolves the branch metadata against the full session list.
        model.repository.observeSessions().collectLatest { sessions ->
            // The open chat follows its stored row; once that row is deleted, a new chat is shown.
            val session = sessions.firstOrNull { it.id == sessionId }
            if (session == null && stored && model._state.value.sessionId == sessionId) return@collectLatest model.openSession(null, null)
            stored = stored || session != null
            if (session != null) {
                model._state.update { if (it.sessionId == sessionId) it.copy(title = session.title, projectId = session.projectId) else it }
            }
            ChatSessionBranchUpdater(model, sessionId).update(sessions)
        }
    }
}
