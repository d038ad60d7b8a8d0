/*
 * Pairs a memory file id with the attachment name to send.
 */
package com.fentatro.app.ui.chat

data class ChatAttachmentTransport(
    val memoryFileId: String,
    val attachmentName: String,
)
