/*
 * Models the PDF viewer's three states: loading, a rendered page bitmap with its page number and
 * count, or an error message.
 */
package com.fentatro.app.ui.chat

import android.graphics.Bitmap

internal sealed interface ChatPdfViewerState {
    data object Loading : ChatPdfViewerState
    data class Ready(val bitmap: Bitmap, val page: Int, val pageCount: Int) : ChatPdfViewerState
    data class Error(val message: String) : ChatPdfViewerState
}
