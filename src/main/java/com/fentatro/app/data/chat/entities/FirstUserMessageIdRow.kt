package com.fentatro.app.data.chat.entities

/**
 * Query projection pairing a session id with the id of its first user-authored message.
 */
data class FirstUserMessageIdRow(
    val sessionId: String,
    val messageId: String,
)
