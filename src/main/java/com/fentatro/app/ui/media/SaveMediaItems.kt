/*
 * Saves each item in turn through the gallery transport helper and counts the items whose attempt
 * returned non-null. It then shows one short toast with that count.
 */
package com.fentatro.app.ui.media

import android.content.Context
import android.widget.Toast

import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.ui.chat.ChatMediaSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMediaItems(
    items: List<MediaItem>,
    context: Context,
    saver: ChatMediaSaver,
) {
    var saved = 0
    for (item in items) {
        val success = firstSuccessfulGalleryTransport(item.url, attemptTimeoutMillis = GALLERY_MEDIA_TRANSFER_ATTEMPT_TIMEOUT_MILLIS) { file ->
            saveMediaItemTo(item, saver, file)
        }
        if (success != null) saved += 1
    }
    // The full form is used only when the count equals the list size, so an empty list takes it.
    // Three saved out of five takes the partial form.
    val msg = if (saved == items.size) {
        "Сохранено: $saved"
    } else {
        "Сохранено $saved из ${items.size}"
    }
    // The saves may resume on a worker thread, and a toast needs the main thread.
    withContext(Dispatchers.Main) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
}
