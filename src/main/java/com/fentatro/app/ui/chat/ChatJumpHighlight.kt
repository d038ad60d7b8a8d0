/*
 * Identifies which message to highlight, with a generation number and an optional search query.
 */
package com.fentatro.app.ui.chat

internal data class ChatJumpHighlight(
    val messageId: String,
    val generation: Int,
    val searchQuery: String? = null,
)
