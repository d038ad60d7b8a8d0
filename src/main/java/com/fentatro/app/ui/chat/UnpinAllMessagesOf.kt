/*
 * Unpins all messages of a chat session and shows the outcome as feedback text. In private mode
 * only the local state changes. Otherwise the repository clears the pins, and its success or
 * failure reaches the state only when shouldApplyUnpinAllResult accepts the request and current
 * session ids.
 */
package com.fentatro.app.ui.chat

internal suspend fun ChatViewModel.`unpinAllMessagesOf`(
    requestState: ChatUiState,
    requestSessionId: String?
) {
    // Private sessions are not stored on the server, so only the local state changes
    if (requestState.privateModeEnabled) {
        val current = _state.value
        // Drops the change if another session became current while the request was pending.
        if (current.sessionId != requestState.sessionId) return
        _state.value = current.copy(
            messages = unpinMessagesForSession(current.messages, requestSessionId),
            feedback = "Все сообщения откреплены"
        )
        return
    }
    val sessionId = requestSessionId ?: return
    val result = runCatching { repository.clearPinnedMessages(sessionId) }
    result.onSuccess {
        val current = _state.value
        if (shouldApplyUnpinAllResult(requestState.sessionId, current.sessionId)) {
            _state.value = current.copy(feedback = "Все сообщения откреплены")
        }
    }.onFailure { error ->
        val current = _state.value
        if (shouldApplyUnpinAllResult(requestState.sessionId, current.sessionId)) {
            _state.value = current.copy(
                feedback = error.localizedMessage ?: "Не удалось открепить сообщения"
            )
        }
    }
}
