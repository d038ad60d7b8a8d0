package com.fentatro.app.ui.chat

/**
 * pageCount is nullable, so a missing count is kept distinct from zero.
 */
private data class ChatPdfAttachmentPageCount(
    val filename: String,
    val pageCount: Int?
)
