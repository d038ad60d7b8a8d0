/*
 * Describes one PDF cited in a chat message, optionally carrying further sources of the same
 * shape.
 */
package com.fentatro.app.ui.chat

data class ChatPdfCitationSource(
    val messageId: String,
    val filename: String,
    val fileId: String?,
    val sourceUrl: String? = null,
    val pageCount: Int?,
    val turnPdfCount: Int = 1,
    val additionalSources: List<ChatPdfCitationSource> = emptyList(),
)
