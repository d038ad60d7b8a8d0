/*
 * Returns a message's createdAt value as a single reusable selector object.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

private object CreatedAtSelector : (ChatMessage) -> Long {
    override fun invoke(message: ChatMessage): Long = message.createdAt
}
