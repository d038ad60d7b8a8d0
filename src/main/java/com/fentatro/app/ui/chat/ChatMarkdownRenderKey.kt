/*
 * Groups every value that shapes one rendered chat message (text, styling, LaTeX size, accent,
 * search highlight, citation source and theme), compared by data-class equality.
 */
package com.fentatro.app.ui.chat

data class ChatMarkdownRenderKey(
    val normalizedMarkdown: String,
    val textColorArgb: Int,
    val textSizeSp: Float,
    val lineSpacingExtraPx: Float,
    val lineSpacingMultiplier: Float,
    val latexTextSizePx: Float,
    val accentFirstStrong: Boolean,
    val accentColorArgb: Int,
    val searchHighlightQuery: String?,
    val searchHighlightColorArgb: Int,
    val pdfCitationSource: ChatPdfCitationSource?,
    val themeSpec: ChatMarkdownThemeSpec?
)
