/*
 * Forwards a PDF viewer request's file id, filename and source URL to openChatDocument with this
 * Context.
 */
package com.fentatro.app.ui.chat

import android.content.Context

internal suspend fun Context.openChatPdfDocument(request: ChatPdfViewerRequest) {
    openChatDocument(
        context = this,
        rawFileId = request.fileId,
        filename = request.filename,
        rawSourceUrl = request.sourceUrl,
    )
}
