/*
 * Immutable bundle of pixel sizes and packed ARGB colours for styling Markdown in chat; as a data
 * class, two specs with equal values compare equal.
 */
package com.fentatro.app.ui.chat

data class ChatMarkdownThemeSpec(
    val headingTextSizeMultipliers: List<Float>,
    val blockMarginPx: Int,
    val blockQuoteWidthPx: Int,
    val bulletWidthPx: Int,
    val bulletStrokeWidthPx: Int,
    val inlineCodeTextSizePx: Int,
    val thematicBreakHeightPx: Int,
    val linkColorArgb: Int,
    val quoteBarColorArgb: Int,
    val quoteTextColorArgb: Int,
    val listMarkerColorArgb: Int,
    val inlineCodeTextColorArgb: Int,
    val inlineCodeBackgroundColorArgb: Int,
    val dividerColorArgb: Int,
)
