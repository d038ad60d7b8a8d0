/*
 * Reads a content URI on the IO dispatcher into its display name, MIME type and bytes.
 */
package com.fentatro.app.ui.memory

import android.net.Uri

import com.fentatro.app.util.readBytesBounded

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MemoryViewModel.readUploadFile(uri: Uri): Triple<String, String, ByteArray> = withContext(Dispatchers.IO) {
    // Name falls back from fileName to the text after the last slash of the last path segment,
    // then to "file".
    val name = fileName(uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // A null stream from openInputStream makes error() throw IllegalStateException.
    val bytes = context.contentResolver.openInputStream(uri)
        ?.use { it.readBytesBounded() }
        ?: error("Не удалось прочитать файл")
    Triple(name, mimeType, bytes)
}
