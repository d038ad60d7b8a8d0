package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.collectLatest

/**
 * Hosts the per-active-session metadata fan-out from the repository's session flow.
 */
internal class ChatSessionObserver(
    private val model: ChatViewModel,
) {
    suspend fun observe(sessionId: String?) {
        // Without an active session id nothing is observed.
        if (sessionId == null) return
        // Each emission re-resolves the branch metadata against the full session list.
        model.repository.observeSessions().collectLatest { sessions ->
            ChatSessionBranchUpdater(model, sessionId).update(sessions)
        }
    }
}
