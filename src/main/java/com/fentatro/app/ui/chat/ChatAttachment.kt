/*
 * Holds one chat attachment: a filename with optional extracted text, memory file id, image data
 * and previews, local document URI and MIME type, and a queue order defaulting to zero.
 */
package com.fentatro.app.ui.chat

data class ChatAttachment(
    val filename: String,
    val text: String?,
    val memoryFileId: String? = null,
    val isImage: Boolean = false,
    val imageBase64: String? = null,
    val localImageUri: String? = null,
    val imagePreviews: List<ChatImagePreview> = emptyList(),
    val localDocumentUri: String? = null,
    val documentMimeType: String? = null,
    val queueOrder: Long = 0
)
