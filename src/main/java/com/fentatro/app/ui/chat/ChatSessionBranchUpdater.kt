/*
 * Records the active session's parent and branch message ids on the view model, then refreshes the
 * shown branch origin while that session is still open.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatSession
import kotlinx.coroutines.flow.update

/**
 * Resolves parent-branch metadata for a session and refreshes the session's
 * [ChatUiState.branchOrigin] with the parent's id, title and whether the parent was found.
 */
internal class ChatSessionBranchUpdater(
    private val model: ChatViewModel,
    private val sessionId: String,
) {
    fun update(sessions: List<ChatSession>) {
        // Does nothing when the session is absent from the list.
        val activeSession = sessions.firstOrNull { it.id == sessionId } ?: return
        // A blank parent id counts as no parent, so the parent reads as unavailable.
        val parentSessionId = activeSession.parentSessionId?.takeIf(String::isNotBlank)
        val parentSession = parentSessionId?.let { parentId -> sessions.firstOrNull { it.id == parentId } }
        model.branchParentSessionId = parentSessionId
        model.branchedFromMessageId = activeSession.branchedFromMessageId
        model._state.update { currentState ->
            val origin = currentState.branchOrigin
            // Another open session or a missing origin leaves state as is; no origin is created
            // here.
            if (currentState.sessionId != sessionId || origin == null) {
                currentState
            } else {
                currentState.copy(
                    branchOrigin = refreshedBranchOrigin(
                        current = origin,
                        persistedParentSessionId = parentSessionId,
                        parentTitle = parentSession?.title,
                        parentAvailable = parentSession != null,
                    ),
                )
            }
        }
    }
}
