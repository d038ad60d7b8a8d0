package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * A null session id is saved as the same new-session marker, so the saved id is never null.
 */
internal class ActiveSessionCollector(
    private val model: ChatViewModel,
) : FlowCollector<Triple<String?, String?, Boolean>> {
    override suspend fun emit(value: Triple<String?, String?, Boolean>) {
        val (sessionId, title, privateModeEnabled) = value
        // In private mode the real session is never saved; a new-session marker and the default title are stored instead.
        model.savedStateHandle["chat.activeSessionId"] = if (privateModeEnabled) "__new__" else sessionId ?: "__new__"
        model.savedStateHandle["chat.activeSessionTitle"] = if (privateModeEnabled) ChatUiState().title else title
    }
}
