/*
 * Reads a picked content URI's display name, size and MIME type, rejects files over the size
 * limit, and takes a persistent read grant for the URI. Any exception, including the one from the
 * size check, comes back as a failed Result rather than being thrown.
 */
package com.fentatro.app.ui.projects

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

private const val MAX_FILE_BYTES = 26_214_400L

internal fun Context.readFileSelection(uri: Uri): Result<ProjectFileSelection> = runCatching {
    var selectedName: String? = null
    var selectedSize = 0L
    contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null,
        null,
        null,
    )?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // A missing column or a null value leaves the name null.
            selectedName = nameIndex
                .takeIf { index -> index >= 0 && !cursor.isNull(index) }
                ?.let(cursor::getString)
            selectedSize = sizeIndex
                .takeIf { index -> index >= 0 && !cursor.isNull(index) }
                ?.let(cursor::getLong)
                ?: 0L
        }
    }
    // Without a usable display name, fall back to the last path segment of the URI.
    val displayName = selectedName?.takeUnless(String::isBlank)
        ?: uri.lastPathSegment.orEmpty().substringAfterLast('/').ifBlank { "Файл" }
    // A missing or negative size becomes 0, so such a file always passes the limit check.
    val sizeBytes = selectedSize.coerceAtLeast(0L)
    if (sizeBytes > MAX_FILE_BYTES) throw ProjectFileTooLargeException()
    ProjectFileSelection(
        name = displayName,
        mimeType = contentResolver.getType(uri) ?: "application/octet-stream",
        sizeBytes = sizeBytes,
        contentUri = uri.toString(),
    ).also {
        // Runs only after the size check passes; it throws SecurityException when the URI offers
        // no persistable grant.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
