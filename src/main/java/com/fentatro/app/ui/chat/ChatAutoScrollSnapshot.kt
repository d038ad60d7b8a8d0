/*
 * Value snapshot of session, sending state, last message and list counts for auto-scroll.
 */
package com.fentatro.app.ui.chat

data class ChatAutoScrollSnapshot(
    val sessionId: String?,
    val sending: Boolean,
    val lastMessageId: String?,
    val drawerVisible: Boolean = false,
    val messageCount: Int = 0,
    val leadingItemCount: Int = 0,
)
