package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

/** Результат поиска. */
data class ConversationNavigatorSearchResult(
    val messageId: String,
    val role: ChatMessage.Role,
    val excerpt: String,
    val createdAt: Long
)
