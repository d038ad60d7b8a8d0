/*
 * Holds a message id, a label and a creation timestamp.
 */
package com.fentatro.app.ui.chat

data class ConversationNavigatorTopic(
    val messageId: String,
    val label: String,
    val createdAt: Long
)
