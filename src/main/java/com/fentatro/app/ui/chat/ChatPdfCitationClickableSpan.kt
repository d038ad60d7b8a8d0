package com.fentatro.app.ui.chat

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * ClickableSpan that opens a [ChatPdfCitation] when the user taps the label.
 *
 * The click is forwarded to [MarkdownTextView.onOpenPdfCitation] of the view that hosts the span.
 */
internal class ChatPdfCitationClickableSpan(
    private val citation: ChatPdfCitation,
    private val linkColorArgb: Int
) : ClickableSpan() {
    /**
     * Ignored when the host is not a MarkdownTextView or its callback is null.
     */
    override fun onClick(widget: View) {
        (widget as? MarkdownTextView)?.onOpenPdfCitation?.invoke(citation)
    }

    /**
     * Replaces the default link look with the given color and an underline.
     */
    override fun updateDrawState(drawState: TextPaint) {
        drawState.color = linkColorArgb
        drawState.isUnderlineText = true
    }
}
