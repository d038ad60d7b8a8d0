/*
 * Opens a chat attachment through openChatDocument and reports failures with a short Russian
 * toast. An unavailable file asks the user to attach it again, and a missing viewer names the type
 * label. A successful open shows nothing.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.widget.Toast

internal suspend fun openChatFileWithFeedback(
    context: Context,
    fileId: String?,
    filename: String,
    sourceUrl: String?,
    typeLabel: String
) {
    when (openChatDocument(context, fileId, filename, sourceUrl)) {
        ChatDocumentOpenResult.Opened -> Unit
        ChatDocumentOpenResult.Unavailable ->
            Toast.makeText(
                context,
                "Файл больше недоступен. Прикрепи его заново.",
                Toast.LENGTH_SHORT
            ).show()
        ChatDocumentOpenResult.NoViewer ->
            Toast.makeText(
                context,
                "Нет приложения для открытия $typeLabel",
                Toast.LENGTH_SHORT
            ).show()
    }
}
