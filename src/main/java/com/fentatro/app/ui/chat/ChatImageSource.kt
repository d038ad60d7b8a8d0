/*
 * Classifies chat image sources as either inline image data URIs or other strings. Inline sources
 * are decoded to raw bytes for the image loader, and their MIME type is read from the text between
 * the scheme and the base64 marker.
 */
package com.fentatro.app.ui.chat

import java.util.Base64
import java.util.Locale

/**
 * Falls back to the raw string whenever decoding yields null.
 */
internal fun chatImageModel(source: String): Any =
    decodeInlineImage(source) ?: source

internal fun decodeInlineImage(source: String): ByteArray? {
    if (!source.startsWith(INLINE_IMAGE_PREFIX, ignoreCase = true)) return null
    val markerIndex = source.indexOf(BASE64_MARKER, ignoreCase = true)
    // The marker must come after the image prefix. In "data:image/png;base64,AAAA" it sits at
    // index 14, past the prefix length of 11.
    if (markerIndex <= INLINE_IMAGE_PREFIX.length) return null
    val base64 = source.substring(markerIndex + BASE64_MARKER.length)
    if (base64.isBlank()) return null

    // Malformed base64 throws inside the decoder; it is caught here and returned as null.
    return runCatching {
        Base64.getDecoder().decode(base64)
    }.getOrNull()
}

internal fun inlineImageMimeType(source: String): String? {
    if (!source.startsWith(INLINE_IMAGE_PREFIX, ignoreCase = true)) return null
    val markerIndex = source.indexOf(BASE64_MARKER, ignoreCase = true)
    if (markerIndex <= 5) return null
    // Index 5 is just past "data:", so the example source gives "image/png".
    val mime = source.substring(5, markerIndex).lowercase(Locale.ROOT)
    return mime.takeIf { it.startsWith("image/") }
}

private const val BASE64_MARKER = ";base64,"
private const val INLINE_IMAGE_PREFIX = "data:image/"
