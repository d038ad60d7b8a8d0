package com.fentatro.app.ui.chat

/**
 * Text pulled from an in-chat PDF plus paging metadata.
 */
data class ExtractedChatPdfText(
    val text: String,
    val totalPageCount: Int,
    val indexedPageCount: Int,
)
