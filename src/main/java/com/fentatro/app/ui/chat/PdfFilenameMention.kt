/*
 * Pairs a PDF citation source with the integer range where it is mentioned.
 */
package com.fentatro.app.ui.chat

internal data class PdfFilenameMention(
    val source: ChatPdfCitationSource,
    val range: IntRange,
)
