/*
 * Identifies a chat scroll position as a message id plus an offset within that message.
 */
package com.fentatro.app.ui.chat

data class ChatScrollAnchor(val messageId: String, val scrollOffset: Int)
