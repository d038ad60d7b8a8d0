/*
 * Removes a sent user message and its assistant reply together from local storage, returning the
 * view model's Boolean result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.domain.models.ChatMessage

private suspend fun sendInternalDeleteMessages(
    model: ChatViewModel,
    user: ChatMessage,
    assistantId: String,
    requestSession: AuthSessionSnapshot
): Boolean {
    return model.deleteMessagesLocally(listOf(user.id, assistantId), requestSession)
}
