/*
 * Renders one page of a chat document for the PDF viewer: the file is loaded through the
 * application context, then the page number held in the Compose int state is rendered at the
 * target pixel width.
 */
package com.fentatro.app.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState

internal fun renderRequestedChatPdfPage(
    context: Context,
    request: ChatPdfViewerRequest,
    targetWidthPx: Int,
    requestedPage: MutableIntState,
): RenderedChatPdfPage {
    val applicationContext = context.applicationContext
    // The page state is read once here, so later changes to it need a fresh call.
    return renderChatPdfPage(
        file = loadChatDocumentFile(
            context = applicationContext,
            fileId = request.fileId,
            sourceUrl = request.sourceUrl,
            filename = request.filename,
        ),
        requestedPage = requestedPage.intValue,
        targetWidthPx = targetWidthPx,
    )
}
