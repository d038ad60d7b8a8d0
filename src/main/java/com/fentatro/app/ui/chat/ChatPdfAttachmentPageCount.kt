/*
 * Pairs an attachment filename with a page count that may be null.
 */
package com.fentatro.app.ui.chat

internal data class ChatPdfAttachmentPageCount(
    val filename: String,
    val pageCount: Int?
)
