/*
 * Holds a rendered PDF page bitmap with its page number and page count.
 */
package com.fentatro.app.ui.chat

import android.graphics.Bitmap

internal data class RenderedChatPdfPage(
    val bitmap: Bitmap,
    val page: Int,
    val pageCount: Int
)
