/*
 * Pairs a deletion scope with an internal numeric identifier.
 */
package com.fentatro.app.data.chat

data class ChatSessionDeletionTicket(
    internal val id: Long,
    val scope: ChatSessionDeletionScope
)
