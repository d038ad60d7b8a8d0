/*
 * Immutable chat session record; only id, title, last message and update time are required, and
 * the rest default to false or null.
 */
package com.fentatro.app.domain.models

data class ChatSession(
    val id: String,
    val title: String,
    val lastMessage: String,
    val updatedAt: Long,
    val pinned: Boolean = false,
    val projectId: String? = null,
    val parentSessionId: String? = null,
    val branchedFromMessageId: String? = null,
    val pendingBranchContext: String? = null,
    val agentContextJson: String? = null
)
