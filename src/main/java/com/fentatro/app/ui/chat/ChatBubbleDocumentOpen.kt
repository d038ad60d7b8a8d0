/*
 * Opens a document attached to a chat bubble through openChatDocument and turns each non-success
 * result into a short toast. The caller passes a shared flag, which is reset here once the attempt
 * ends.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun openChatBubbleDocument(
    context: Context,
    userDocument: ChatDocumentAttachmentPresentation,
    documentOpenInProgress: MutableState<Boolean>
) {
    // The when branches on the result of openChatDocument, so each outcome gets its own feedback.
    try {
        when (
            openChatDocument(
                context = context,
                rawFileId = userDocument.fileId,
                filename = userDocument.fullFilename,
                rawSourceUrl = userDocument.sourceUrl
            )
        ) {
            // A successful open needs no message.
            ChatDocumentOpenResult.Opened -> Unit
            ChatDocumentOpenResult.Unavailable -> Toast.makeText(
                context,
                "Файл больше недоступен. Прикрепи его заново.",
                Toast.LENGTH_SHORT
            ).show()
            // The toast text names the document's typeLabel, so the user sees which kind of file
            // had no app to open it.
            ChatDocumentOpenResult.NoViewer -> Toast.makeText(
                context,
                "Нет приложения для открытия ${userDocument.typeLabel}",
                Toast.LENGTH_SHORT
            ).show()
        }
    } finally {
        // Resetting in finally clears the flag even if opening throws or the coroutine is
        // cancelled, so the flag does not stay set.
        documentOpenInProgress.value = false
    }
}
