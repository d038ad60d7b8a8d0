/*
 * Links a character range and a label in chat text to a PDF citation.
 */
package com.fentatro.app.ui.chat

internal data class ChatInlinePdfCitation(
    val range: IntRange,
    val label: String,
    val citation: ChatPdfCitation,
)
