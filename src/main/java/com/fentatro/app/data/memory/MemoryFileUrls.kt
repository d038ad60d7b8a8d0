package com.fentatro.app.data.memory

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Resolves a possibly relative link against the configured API base URL. Blank links,
 * unparseable bases and results with a non-HTTP(S) scheme yield null.
 */
internal fun resolveMemoryFileUrl(rawUrl: String?, apiBaseUrl: String): String? {
    val base = apiBaseUrl.toHttpUrlOrNull() ?: return null
    // Whitespace-only links count as blank.
    val candidate = rawUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A relative link is resolved against the base path.
    val resolved = base.resolve(candidate) ?: return null
    return resolved.takeIf { it.isHttpOrHttps() }?.toString()
}

internal fun memoryFileDownloadUrl(fileId: String, apiBaseUrl: String): String? {
    val base = apiBaseUrl.toHttpUrlOrNull() ?: return null
    return base.newBuilder()
        .addPathSegments("api/memory/files")
        .addPathSegment(fileId)
        .addPathSegment("content")
        .build()
        .toString()
}

private fun HttpUrl.isHttpOrHttps(): Boolean =
    scheme == "http" || scheme == "https"
