/*
 * Opens a media URL as a readable stream with an optional content type and length, choosing among
 * three sources. Inline data images are decoded into memory. file: URLs are resolved through
 * allowedLocalMediaFile against the configured roots. Any other URL is fetched with a blocking
 * OkHttp GET. Closing a returned stream releases what it holds: the in-memory or file stream, or
 * the whole HTTP response.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionTag
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpRemoteMediaSource(
    private val allowedLocalRoots: List<File> = emptyList(),
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val authSessionTag: () -> AuthSessionTag? = { null },
    private val requestAcceptHeader: String? = null,
) : RemoteMediaSource {
    override fun open(url: String): RemoteMediaStream {
        // Inline (data) images are served straight from the decoded bytes.
        decodeInlineImage(url)?.let { bytes ->
            val input = ByteArrayInputStream(bytes)
            return object : RemoteMediaStream {
                override val input: InputStream = input
                override val contentType: String? = inlineImageMimeType(url)

                override fun close() {
                    input.close()
                }
            }
        }
        if (url.startsWith("file:", ignoreCase = true)) {
            // Resolution is delegated to allowedLocalMediaFile with the configured roots before
            // any file is opened.
            val file = allowedLocalMediaFile(url, allowedLocalRoots)
            val input = file.inputStream()
            return object : RemoteMediaStream {
                override val input: InputStream = input
                // The type comes only from the file extension. For example, clip.MOV lowercases to
                // mov and gives video/quicktime, while an unknown or missing extension falls back
                // to image/jpeg.
                override val contentType: String =
                    when (file.extension.lowercase()) {
                        "png" -> "image/png"
                        "webp" -> "image/webp"
                        "gif" -> "image/gif"
                        "mp4" -> "video/mp4"
                        "webm" -> "video/webm"
                        "mov" -> "video/quicktime"
                        else -> "image/jpeg"
                    }

                override fun close() {
                    input.close()
                }
            }
        }
        val request =
            Request.Builder()
                .url(url)
                .get()
                .apply {
                    // The session is attached as a typed OkHttp request tag that interceptors can
                    // read, not as an HTTP header.
                    authSessionTag()?.let { sessionTag -> tag(AuthSessionTag::class.java, sessionTag) }
                    // A null or blank accept value adds no Accept header, so OkHttp's defaults
                    // apply.
                    requestAcceptHeader
                        ?.takeIf { header -> header.isNotBlank() }
                        ?.let { accept -> header("Accept", accept) }
                }
                .build()
        // execute is synchronous and blocks the calling thread until the response headers arrive.
        val response = httpClient.newCall(request).execute()
        // On a non-2xx status, the response is closed first so its connection is released. Then an
        // IllegalStateException such as "HTTP 404" is thrown.
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            error("HTTP $code")
        }
        val body = response.body
        val input = body.byteStream()
        return object : RemoteMediaStream {
            override val input: InputStream = input
            override val contentType: String? = body.contentType()?.toString()
            // OkHttp reports -1 when the length is unknown, and that becomes null here.
            override val contentLength: Long? = body.contentLength().takeIf { length -> length >= 0L }

            // Closing the response also closes the body stream handed out above.
            override fun close() {
                response.close()
            }
        }
    }
}
