/*
 * Holds a highlighted passage of a chat message, tagged with its kind and creation time.
 */
package com.fentatro.app.ui.chat

data class ConversationNavigatorHighlight(
    val messageId: String,
    val text: String,
    val kind: ConversationNavigatorHighlightKind,
    val createdAt: Long
)
