/*
 * Holds the stored state of one chat attachment: its memory file id, local image or document URIs,
 * previews, extracted text, and a queue order that defaults to 0.
 */
package com.fentatro.app.data.chat

data class StoredChatAttachment(
    val filename: String,
    val memoryFileId: String,
    val isImage: Boolean,
    val localImageUri: String? = null,
    val imagePreviews: List<StoredChatAttachmentPreview> = emptyList(),
    val localDocumentUri: String? = null,
    val documentMimeType: String? = null,
    val extractedDocumentText: String? = null,
    val queueOrder: Long = 0L,
)
