/*
 * Holds the role, content, timestamp and pin state of a visible navigator message.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

internal data class VisibleNavigatorMessage(
    val id: String,
    val role: ChatMessage.Role,
    val content: String,
    val createdAt: Long,
    val pinned: Boolean
)
