/*
 * Turns a media reference sent by the server into an absolute URL string, or null when it cannot
 * be accepted. The raw text is filtered first, then parsed as absolute or resolved against the
 * base. It is accepted through hasSameOriginAs, isOfficialAliasOf or the public-HTTPS flag, and
 * any fragment is removed.
 */
package com.fentatro.app.data.auth

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Resolves a media URL sent by the server against the API base URL.
 *
 * Same-origin URLs and official alias hosts of the API are always accepted; other HTTPS hosts
 * only when [allowPublicHttps] is set. Inline `data:` URIs are accepted only for images and
 * videos when [allowInlineData] is set.
 */
internal fun resolveServerMediaUrl(
    rawUrl: String,
    apiBaseUrl: String,
    allowPublicHttps: Boolean,
    allowInlineData: Boolean = false,
    allowBareRelativePath: Boolean = false,
): String? {
    val candidate = rawUrl.trim()
    if (candidate.isBlank()) return null
    // Whitespace anywhere inside the value rejects it, not only at the ends.
    if (candidate.any { it.isWhitespace() }) return null
    // Protocol-relative values such as "//host/x" are rejected.
    if (candidate.startsWith("//")) return null
    if (candidate.startsWith("data:", ignoreCase = true)) {
        // Accepted data URIs are returned as given, without any base-URL parsing.
        return candidate.takeIf {
            allowInlineData &&
                (it.startsWith("data:image/", ignoreCase = true) ||
                    it.startsWith("data:video/", ignoreCase = true))
        }
    }
    // An unparseable base rejects every non-data input.
    val base = apiBaseUrl.toHttpUrlOrNull() ?: return null
    val parsed = candidate.toHttpUrlOrNull()
    val isRelative = candidate.startsWith("/") ||
        candidate.startsWith("./") ||
        (allowBareRelativePath && candidate.isLikelyServerMediaPath())
    if (parsed == null && !isRelative) return null
    // URLs carrying a username or password are rejected.
    val url = (parsed ?: base.resolve(candidate) ?: return null)
        .takeIf { it.username.isEmpty() && it.password.isEmpty() }
        ?: return null
    val resolved = when {
        url.hasSameOriginAs(apiBaseUrl) -> url
        // An alias host is rewritten onto the base's scheme, host and port, keeping its path and
        // query.
        url.isOfficialAliasOf(base) -> base.newBuilder()
            .encodedPath(url.encodedPath)
            .encodedQuery(url.encodedQuery)
            .fragment(null)
            .build()
        allowPublicHttps && url.scheme.equals("https", ignoreCase = true) -> url
        else -> null
    }
    return resolved?.withoutFragment()?.toString()
}

private fun String.isLikelyServerMediaPath(): Boolean =
    !contains('\\') &&
        !contains(':') &&
        (contains('/') || substringAfterLast('/').contains('.'))

private fun HttpUrl.isOfficialAliasOf(base: HttpUrl): Boolean {
    if (port !in setOf(80, 443)) return false
    val baseDomain = base.host
        .removePrefix("api.")
        .removePrefix("app.")
        .removePrefix("www.")
    return host.equals(baseDomain, ignoreCase = true) ||
        host.equals("api.$baseDomain", ignoreCase = true) ||
        host.equals("app.$baseDomain", ignoreCase = true) ||
        host.equals("www.$baseDomain", ignoreCase = true)
}

private fun HttpUrl.withoutFragment(): HttpUrl =
    if (fragment == null) this else newBuilder().fragment(null).build()
