/*
 * Reads a local content Uri fully into memory under a 26,214,400-byte cap. The size is checked
 * twice, first from the declared descriptor length and then while streaming, because the declared
 * length can be unknown. The read loop honours coroutine cancellation on each chunk and rejects
 * empty files.
 */
package com.fentatro.app.data.features

import android.content.ContentResolver
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun ContentResolver.readBoundedBytes(uri: Uri): ByteArray {
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme == null || scheme !in LOCAL_URI_SCHEMES) {
        throw FeatureUnsupportedFileException("Можно выбрать только файл на устройстве")
    }
    // An unknown length of -1 or a failed open both end as null, so only the streamed count
    // applies.
    val declaredSize = runCatching { openAssetFileDescriptor(uri, "r")?.use { it.length } }
        .getOrNull()
        ?.takeIf { it >= 0 }
    if (declaredSize != null && declaredSize > 26_214_400L) {
        throw FeatureInputTooLargeException(26_214_400L)
    }
    return openInputStream(uri)?.use { input ->
        val initialCapacity = declaredSize?.let { minOf(it, 1024L * 1024L) }?.toInt() ?: 32 * 1024
        val output = ByteArrayOutputStream(initialCapacity)
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            total += read
            if (total > 26_214_400L) throw FeatureInputTooLargeException(26_214_400L)
            output.write(buffer, 0, read)
        }
        if (total == 0L) throw FeatureEmptyInputException("Файл пуст")
        output.toByteArray()
    } ?: throw FeatureUnsupportedFileException()
}
