/*
 * Holds the display values of a chat document attachment, with optional file id and URL.
 */
package com.fentatro.app.ui.chat

data class ChatDocumentAttachmentPresentation(
    val fullFilename: String,
    val displayFilename: String,
    val typeLabel: String,
    val messageText: String,
    val fileId: String?,
    val sourceUrl: String?
)
