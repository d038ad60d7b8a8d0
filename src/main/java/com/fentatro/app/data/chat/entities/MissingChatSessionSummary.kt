package com.fentatro.app.data.chat.entities

/** Lightweight summary of a chat session. */
data class MissingChatSessionSummary(
    val sessionId: String?,
    val firstUserText: String?,
    val latestPreview: String?,
    val updatedAt: Long,
)
