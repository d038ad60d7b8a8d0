package com.fentatro.app.ui.chat

/**
 * Один исходный документ вложения.
 */
internal data class ChatDocumentPresentationSource(
    val filename: String,
    val fileId: String?,
    val sourceUrl: String?
)
