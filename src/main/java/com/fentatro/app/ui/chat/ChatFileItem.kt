/*
 * Display row for a file attached to a chat message, with raw and display names, an optional
 * remote id and source, and its status.
 */
package com.fentatro.app.ui.chat

data class ChatFileItem(
    val messageId: String,
    val filename: String,
    val displayFilename: String,
    val typeLabel: String,
    val fileId: String?,
    val sourceUrl: String? = null,
    val createdAt: Long,
    val pageCount: Int?,
    val status: ChatDocumentTurnStatus
)
