package com.fentatro.app.ui.chat

import android.content.Context
import android.widget.TextView

/**
 * TextView that hosts rendered chat markdown. It keeps the key of the last render, so an unchanged
 * message is not rendered again, and the callback its PDF citation spans open.
 */
class MarkdownTextView(context: Context) : TextView(context) {
    var onOpenPdfCitation: ((ChatPdfCitation) -> Unit)? = null
    var lastRenderKey: ChatMarkdownRenderKey? = null
}
