/*
 * Identifies one cached Markwon renderer by an integer LaTeX size field and optional theme,
 * matched by data-class equality.
 */
package com.fentatro.app.ui.chat

data class ChatMarkdownRendererCacheKey(
    val latexTextSizePxBits: Int,
    val themeSpec: ChatMarkdownThemeSpec?
)
