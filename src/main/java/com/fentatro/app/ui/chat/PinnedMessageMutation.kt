/*
 * Clears the pinned flag on one session's messages and decides whether an unpin-all result still
 * matches the session currently shown.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

internal fun unpinMessagesForSession(messages: List<ChatMessage>, sessionId: String?): List<ChatMessage> =
    messages.map { message ->
        if (message.pinned && message.sessionId == sessionId) message.copy(pinned = false) else message
    }

internal fun shouldApplyUnpinAllResult(requestedVisibleSessionId: String?, currentVisibleSessionId: String?): Boolean =
    requestedVisibleSessionId == currentVisibleSessionId
