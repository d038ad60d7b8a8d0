/*
 * Sends a byte array as an OkHttp request body and reports upload progress as it writes. The
 * content type is parsed once, and a string that cannot be parsed gives null.
 */
package com.fentatro.app.data.memory

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

internal class MemoryUploadProgressRequestBody(
    private val bytes: ByteArray,
    mediaType: String,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    private val contentType = mediaType.toMediaTypeOrNull()

    override fun contentType(): MediaType? = contentType
    override fun contentLength(): Long = bytes.size.toLong()

    // Writes the body in 64 KiB chunks, reporting progress after each chunk.
    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        // An empty body still reports (0, 0) once, so a listener sees the upload finish.
        if (total == 0L) {
            onProgress(0L, 0L)
            return
        }
        var sent = 0
        while (sent < bytes.size) {
            // For 150000 bytes, the chunks are 65536, 65536 and 18928, and the progress calls
            // report 65536, 131072 and 150000.
            val chunk = minOf(65536, bytes.size - sent)
            sink.write(bytes, sent, chunk)
            sent += chunk
            onProgress(sent.toLong(), total)
        }
    }
}
