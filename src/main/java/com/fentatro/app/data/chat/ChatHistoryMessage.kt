/*
 * Holds one chat history message as immutable data: role, body text and creation time, plus
 * optional id, media links, prompt and document attachments.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.ChatDocumentAttachment

/**
 * Only role, body and createdAtMs must be passed; every other field defaults to null or an empty
 * list, and images and documents have both single and list fields.
 */
data class ChatHistoryMessage(
    val role: String,
    val body: String,
    val createdAtMs: Long?,
    val id: String? = null,
    val imageUrl: String? = null,
    val imageUrls: List<String> = emptyList(),
    val videoUrl: String? = null,
    val mediaPrompt: String? = null,
    val documentAttachmentName: String? = null,
    val documentAttachmentFileId: String? = null,
    /** Все прикреплённые документы. */
    val documentAttachments: List<ChatDocumentAttachment> = emptyList(),
)
