/*
 * Bundles one precomputed chat view for rendering: messages with their id set, pinned messages,
 * the active assistant reply and news request text per reply.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

internal data class ChatDisplaySnapshot(
    val messages: List<ChatMessage>,
    val messageIds: Set<String>,
    val pinnedMessages: List<ChatMessage>,
    val hasUserMessage: Boolean,
    val activeAssistantMessageId: String?,
    val activeAssistantMessage: ChatMessage?,
    val lastMessageId: String?,
    val newsRequestTextByAssistantMessageId: Map<String, String>
)
