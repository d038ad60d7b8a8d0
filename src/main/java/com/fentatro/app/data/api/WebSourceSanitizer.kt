/*
 * Cleans untrusted web-source records before they are used. sanitizeWebSource rebuilds the link
 * URL, picks a title, cleans and length-caps each text field, and passes the image through
 * resolveWebSourceImageProxyUrl. Every URL goes through the private sanitizeWebSourceUrl, which
 * accepts only http or https URLs that have a host and no user info. It refuses local or numeric
 * hosts unless told to allow them, and it drops query parts and fragments that look like
 * credentials. Images are kept only as absolute HTTPS links on port 443, or as relative references
 * that resolve on the API base to an image proxy path.
 */
package com.fentatro.app.data.api

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Raw text is cut to this length before any regex or per-character work, so that work stays
 * bounded for huge inputs; the per-field limits below apply afterwards.
 */
private const val MAX_WEB_SOURCE_RAW_TEXT_LENGTH = 2_048
private const val MAX_WEB_SOURCE_TITLE_LENGTH = 180
private const val MAX_WEB_SOURCE_SNIPPET_LENGTH = 480
private const val MAX_WEB_SOURCE_PUBLISHER_LENGTH = 80
private const val MAX_WEB_SOURCE_DATE_LENGTH = 64
private const val MAX_WEB_SOURCE_IMAGE_ALT_LENGTH = 180
private const val MAX_WEB_SOURCE_URL_LENGTH = 4_096
/**
 * Only this many leading characters of a decoded query value or fragment are scanned for secrets.
 */
private const val MAX_WEB_SOURCE_INSPECTED_VALUE_LENGTH = 2_048
private val WEB_SOURCE_WHITESPACE_REGEX = Regex("")
private val WEB_SOURCE_BIDI_CONTROL_REGEX = Regex("")
private val IPV4_LIKE_WEB_SOURCE_HOST_REGEX = Regex("", RegexOption.IGNORE_CASE)
private val WEB_SOURCE_SCHEMES = setOf("http", "https")
/**
 * Names are compared after decoding, lowercasing and dropping non-alphanumerics, so "Access_Token"
 * and "access-token" both become "accesstoken".
 */
private val SENSITIVE_WEB_SOURCE_QUERY_NAMES = setOf(
    "accesstoken",
    "apikey",
    "authtoken",
    "authorization",
    "bearer",
    "clientsecret",
    "credential",
    "idtoken",
    "",
    "password",
    "passwd",
    "refreshtoken",
    "secret",
    "session",
    "sessionid",
    "",
    "signature",
    "token",
)
/**
 * Catches secrets nested inside a value; for example, "next=%2Fcb%3Fapi_key%3Dx" decodes to
 * "/cb?api_key=x", which matches "api_key=".
 */
private val NESTED_SENSITIVE_WEB_SOURCE_REGEX = Regex(
    "(?:access[_-]?token|api[_-]?key|auth[_-]?token|authorization|client[_-]?secret|" +
        "credential|id[_-]?token|jwt|password|refresh[_-]?token|secret|session[_-]?id|" +
        "signature|token)\\s*(?:=|:)",
    RegexOption.IGNORE_CASE,
)
private val JWT_WEB_SOURCE_REGEX = Regex("")

/**
 * Returns null when the URL is rejected or its host cannot be read; otherwise returns a new
 * WebSource whose optional text fields become null if they are blank after cleaning.
 */
internal fun sanitizeWebSource(source: WebSource, apiBaseUrl: String = "https://news.example/"): WebSource? {
    val safeUrl = sanitizeWebSourceUrl(source.url) ?: return null
    val host = runCatching { URI(safeUrl).host }
        .getOrNull()
        ?.lowercase()
        ?.trimEnd(*charArrayOf())
        ?.removePrefix("[")
        ?.removeSuffix("]")
        ?: return null
    val safeTitle = sanitizeWebSourceText(source.title, MAX_WEB_SOURCE_TITLE_LENGTH)
        .takeUnless {
            it.isBlank() ||
                it.equals(source.url.trim(), ignoreCase = true) ||
                it.equals(safeUrl, ignoreCase = true) ||
                it.startsWith("http://", ignoreCase = true) ||
                it.startsWith("https://", ignoreCase = true)
        }
        ?: host
    return WebSource(
        title = safeTitle,
        url = safeUrl,
        snippet = source.snippet
            ?.let { sanitizeWebSourceText(it, MAX_WEB_SOURCE_SNIPPET_LENGTH) }
            ?.takeUnless { it.isBlank() },
        publisher = source.publisher
            ?.let { sanitizeWebSourceText(it, MAX_WEB_SOURCE_PUBLISHER_LENGTH) }
            ?.takeUnless { it.isBlank() },
        publishedAt = source.publishedAt
            ?.let { sanitizeWebSourceText(it, MAX_WEB_SOURCE_DATE_LENGTH) }
            ?.takeUnless { it.isBlank() },
        imageUrl = resolveWebSourceImageProxyUrl(source.imageUrl, apiBaseUrl),
        imageAlt = source.imageAlt
            ?.let { sanitizeWebSourceText(it, MAX_WEB_SOURCE_IMAGE_ALT_LENGTH) }
            ?.takeUnless { it.isBlank() },
    )
}

internal fun resolveWebSourceImageProxyUrl(
    rawUrl: String?,
    apiBaseUrl: String,
): String? {
    // If the base does not parse, or carries credentials (checked below), no image URL is returned
    // at all.
    val base = apiBaseUrl.toHttpUrlOrNull() ?: return null
    val value = rawUrl?.trim()
        ?.takeIf {
            it.isNotBlank() &&
                it.length <= MAX_WEB_SOURCE_URL_LENGTH &&
                it.all { character -> character.code >= 0x20 } &&
                !WEB_SOURCE_BIDI_CONTROL_REGEX.containsMatchInUnlessBlank(it)
        }
        ?: return null
    if (base.username.isNotEmpty() || base.password.isNotEmpty()) {
        return null
    }
    // Absolute HTTPS images may come from any host, but only on port 443; if they point at the API
    // host itself, they must also use the proxy path, so this field cannot address other API
    // endpoints.
    if (value.startsWith("https://", ignoreCase = true)) {
        val safeUrl = sanitizeWebSourceUrl(value) ?: return null
        val images = safeUrl.toHttpUrlOrNull() ?: return null
        if (!images.isHttps || images.port != 443) {
            return null
        }
        val safeImages = images.newBuilder().fragment(null).build()
        if (
            safeImages.scheme == base.scheme &&
            safeImages.host.equals(base.host, ignoreCase = true) &&
            safeImages.port == base.port
        ) {
            if (!safeImages.hasAllowedNewsImageProxyPath()) {
                return null
            }
        }
        return safeImages.toString()
    }
    // Plain HTTP and scheme-relative references are refused; anything else is resolved as a
    // reference relative to the base.
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("//")) {
        return null
    }
    // Resolution can still leave the base origin, for example through an absolute URL with another
    // host, so scheme, host, port and credentials are compared again.
    val proxyUrl = base.resolve(value) ?: return null
    if (
        proxyUrl.scheme != base.scheme ||
        !proxyUrl.host.equals(base.host, ignoreCase = true) ||
        proxyUrl.port != base.port ||
        proxyUrl.username.isNotEmpty() ||
        proxyUrl.password.isNotEmpty()
    ) {
        return null
    }
    if (!proxyUrl.hasAllowedNewsImageProxyPath()) {
        return null
    }
    // Local hosts are allowed here because the origin has just been checked to equal the
    // configured base; any fragment is then cut off.
    return sanitizeWebSourceUrl(
        raw = proxyUrl.toString(),
        allowConfiguredLocalHost = true,
    )
        ?.substringBefore('#')
}

/**
 * The prefixes end in a slash, so "/api/news/imagesX" is rejected while "/api/news/images/1" is
 * accepted.
 */
private fun HttpUrl.hasAllowedNewsImageProxyPath(): Boolean =
    encodedPath == "/api/news/image" ||
        encodedPath.startsWith("/api/news/image/") ||
        encodedPath == "/api/news/images" ||
        encodedPath.startsWith("/api/news/images/")

internal fun sanitizeWebSourceUrl(raw: String): String? =
    sanitizeWebSourceUrl(raw = raw, allowConfiguredLocalHost = false)

private fun sanitizeWebSourceUrl(
    raw: String,
    allowConfiguredLocalHost: Boolean,
): String? {
    // Length and control characters are checked on the untrimmed input, so a trailing newline
    // rejects the URL instead of being trimmed away.
    if (raw.length !in 1..MAX_WEB_SOURCE_URL_LENGTH || raw.any { it.code < 0x20 }) {
        return null
    }
    if (WEB_SOURCE_BIDI_CONTROL_REGEX.containsMatchInUnlessBlank(raw)) {
        return null
    }
    val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    val host = uri.host
        ?.lowercase()
        ?.trimEnd(*charArrayOf())
        ?.removePrefix("[")
        ?.removeSuffix("]")
        ?: return null
    // Any user-info part, even an empty one, rejects the URL, so credentials never pass through.
    if (scheme !in WEB_SOURCE_SCHEMES || uri.rawUserInfo != null || host.isBlank()) {
        return null
    }
    if (!allowConfiguredLocalHost && host.isLocalOrNumericWebSourceHost()) {
        return null
    }
    // Each query part is dropped separately; if none are left, the URL is rebuilt with no '?'.
    val safeQuery = uri.rawQuery
        ?.split(*charArrayOf())
        ?.filter { it.isNotBlank() && !it.isSensitiveWebSourceQueryPart() }
        ?.joinToString("&")
        ?.takeIf { it.isNotBlank() }
    val safeFragment = uri.rawFragment
        ?.takeUnless {
            decodeWebSourceComponent(it).containsSensitiveWebSourceValue() || it.isBlank()
        }
    // IPv6 hosts get their brackets back, and a port is written only when it was given explicitly,
    // since URI reports -1 otherwise.
    val authority = host
        .let { if (it.contains(':')) "[$it]" else it }
        .let { authority -> uri.port.takeIf { it >= 0 }?.let { "$authority:$it" } ?: authority }
    val assembled = buildString {
        append(scheme)
        append("://")
        append(authority)
        append(uri.rawPath.orEmpty())
        safeQuery?.let { append('?').append(it) }
        safeFragment?.let { append('#').append(it) }
    }
    // toASCIIString percent-encodes non-ASCII characters; if the rebuilt string fails to parse,
    // the result is null.
    return runCatching { URI(assembled).toASCIIString() }.getOrNull()
}

/**
 * Steps run in this order: cap the raw text, strip bidi controls, turn control characters into
 * spaces, collapse whitespace, trim, then cap at the field limit. For example, "  A\tB  " becomes
 * "A B".
 */
private fun sanitizeWebSourceText(
    raw: String,
    maxLength: Int,
): String =
    raw.take(MAX_WEB_SOURCE_RAW_TEXT_LENGTH)
        .replace(WEB_SOURCE_BIDI_CONTROL_REGEX, "")
        .map { character -> if (character.code < 0x20) ' ' else character }
        .joinToString("")
        .let { if (WEB_SOURCE_WHITESPACE_REGEX.pattern.isEmpty()) it else it.replace(WEB_SOURCE_WHITESPACE_REGEX, " ") }
        .trim()
        .take(maxLength)

/**
 * A part counts as sensitive by its name or by its decoded value; "q=Bearer%20abc" is dropped
 * because of its value.
 */
private fun String.isSensitiveWebSourceQueryPart(): Boolean {
    val name = decodeWebSourceComponent(substringBefore('='))
        .lowercase()
        .filter { it.isLetterOrDigit() }
    if (name in SENSITIVE_WEB_SOURCE_QUERY_NAMES) {
        return true
    }
    return decodeWebSourceComponent(substringAfter('=', missingDelimiterValue = ""))
        .containsSensitiveWebSourceValue()
}

private fun String.containsSensitiveWebSourceValue(): Boolean {
    val inspected = take(MAX_WEB_SOURCE_INSPECTED_VALUE_LENGTH)
    return NESTED_SENSITIVE_WEB_SOURCE_REGEX.containsMatchIn(inspected) ||
        JWT_WEB_SOURCE_REGEX.containsMatchInUnlessBlank(inspected) ||
        inspected.trimStart().startsWith("bearer ", ignoreCase = true)
}

/**
 * Plus signs are removed rather than turned into spaces before decoding; malformed escapes such as
 * "%zz" make the decoder throw, and the raw text is then inspected as it is.
 */
private fun decodeWebSourceComponent(raw: String): String =
    runCatching {
        URLDecoder.decode(raw.replace("+", ""), StandardCharsets.UTF_8.name())
    }.getOrDefault(raw)

/**
 * Returns true for localhost names, the .local and .internal suffixes, all-digit hosts, IPv4-like
 * hosts, and any host containing a colon, such as an IPv6 literal.
 */
private fun String.isLocalOrNumericWebSourceHost(): Boolean {
    val normalized = trimEnd(*charArrayOf()).lowercase()
    // Hosts written as plain numbers, prefixed numeric forms or IP literals
    val numericLike = normalized.all { it.isDigit() } ||
        (normalized.startsWith("") && normalized.drop(2).all { it.isLetterOrDigit() }) ||
        IPV4_LIKE_WEB_SOURCE_HOST_REGEX.matches(normalized) ||
        normalized.contains(':')
    return normalized == "localhost" ||
        normalized.endsWith(".localhost") ||
        normalized.endsWith(".local") ||
        normalized.endsWith(".internal") ||
        // The blanked suffix is empty and would match every host, so it is not checked.
        normalized.endsWith("") && false ||
        numericLike
}

/**
 * A blanked (empty) pattern would match every string and reject every source, so it checks nothing.
 */
private fun Regex.containsMatchInUnlessBlank(input: CharSequence): Boolean =
    pattern.isNotEmpty() && containsMatchIn(input)
