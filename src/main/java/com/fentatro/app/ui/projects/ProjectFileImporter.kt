/*
 * Imports a user-picked file into the projects view model: it clears any earlier error, reads the
 * file's metadata off the main thread, and then either adds the file or sets a localized error
 * message.
 */
package com.fentatro.app.ui.projects

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedFile(
    fileError: MutableState<String?>,
    context: Context,
    uri: Uri,
    model: ProjectsViewModel,
) {
    fileError.value = null
    // Only the read runs on the IO dispatcher; addFile and the error write run back on the
    // caller's context.
    withContext(Dispatchers.IO) { context.readFileSelection(uri) }
        .onSuccess { file ->
            model.addFile(file.name, file.mimeType, file.sizeBytes, file.contentUri)
        }.onFailure { error ->
            fileError.value =
                when (error) {
                    is ProjectFileTooLargeException -> "Файл больше 25 МБ"
                    is SecurityException -> "Не удалось сохранить доступ к файлу. Выберите его ещё раз."
                    else -> "Не удалось прочитать файл. Выберите его ещё раз."
                }
        }
}
