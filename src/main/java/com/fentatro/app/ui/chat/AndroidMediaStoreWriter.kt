/*
 * Saves a chat video or image stream into shared media storage and reports success as a boolean.
 * It returns true only when the row was inserted, an output stream opened and the whole input was
 * copied. Every other path returns false and deletes the row if one was created.
 */
package com.fentatro.app.ui.chat

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.MediaStore
import java.io.InputStream

/**
 * Writes into the shared Pictures or Movies collection: the row is inserted as pending, filled,
 * then published; a failed write removes the row again.
 */
class AndroidMediaStoreWriter(
    private val resolver: ContentResolver,
) : MediaStoreWriter {
    override fun write(spec: ChatMediaSaveSpec, input: InputStream): Boolean {
        val collection = when (spec.kind) {
            // Only Video goes to the video collection; every other kind lands in images.
            ChatMediaKind.Video -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, spec.displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, spec.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, spec.relativePath)
            // A pending item stays hidden from other apps until the flag is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert leaves nothing to clean up.
        val uri = resolver.insert(collection, values) ?: return false
        return try {
            // A null stream makes written false; use closes the output even when copying throws.
            val written = resolver.openOutputStream(uri)?.use { output -> input.copyTo(output); true } == true
            if (written) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } else {
                resolver.delete(uri, null, null)
            }
            written
        } catch (error: Exception) {
            resolver.delete(uri, null, null)
            false
        }
    }
}
