/*
 * Identifies a chat message to jump to, with an optional search query.
 */
package com.fentatro.app.ui.chat

data class DeferredChatJumpHighlight(
    val messageId: String,
    val searchQuery: String? = null,
)
