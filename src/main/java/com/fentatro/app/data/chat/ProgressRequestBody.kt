/*
 * Wraps an in-memory byte array as an OkHttp request body and writes it to the sink in chunks of
 * at most 64 KiB, calling onProgress with the cumulative bytes written and the total after each
 * chunk.
 */
package com.fentatro.app.data.chat

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

internal class ProgressRequestBody(
    private val bytes: ByteArray,
    mediaType: String,
    private val onProgress: (sentBytes: Long, totalBytes: Long) -> Unit
) : RequestBody() {
    private val contentType = mediaType.toMediaTypeOrNull()

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val totalBytes = contentLength()
        // An empty body still reports progress once, as (0, 0), so callers see it complete.
        if (totalBytes == 0L) {
            onProgress(0, 0)
            return
        }
        // Write in chunks and report progress after each one.
        var offset = 0
        while (offset < bytes.size) {
            val count = minOf(64 * 1024, bytes.size - offset)
            sink.write(bytes, offset, count)
            offset += count
            onProgress(offset.toLong(), totalBytes)
        }
    }
}
