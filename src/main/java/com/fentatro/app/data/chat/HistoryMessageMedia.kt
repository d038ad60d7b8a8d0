/*
 * Immutable holder for a history message's optional media and prompt; every field defaults to null
 * or an empty list, so callers pass only what exists.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.ChatDocumentAttachment

internal data class HistoryMessageMedia(
    val imageUrl: String? = null,
    val imageUrls: List<String> = emptyList(),
    val documentAttachmentName: String? = null,
    val documentAttachmentFileId: String? = null,
    val documentAttachments: List<ChatDocumentAttachment> = emptyList(),
    val videoUrl: String? = null,
    val prompt: String? = null,
)
