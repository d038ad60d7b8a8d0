/*
 * Adapts the view model's pin toggle into a plain function taking a message.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

private class ChatMessagePinToggle(
    private val viewModel: ChatViewModel,
) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        viewModel.toggleMessagePinned(message)
    }
}
