/*
 * Checks chat document references and turns them into download URLs. A source URL is trimmed and
 * capped in length. It is rejected if it has whitespace, backslashes or ".." path segments. It is
 * then resolved against the API base, and kept only if it is same-origin or its host is not a
 * local name or a listed IP range. Legacy references must also start with an http(s) scheme, "/"
 * or "./". chatDocumentDownloadUrls puts the source URL before the memory-file URL.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.auth.hasSameOriginAs
import com.fentatro.app.data.auth.resolveServerMediaUrl
import com.fentatro.app.data.memory.memoryFileDownloadUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private const val MAX_CHAT_DOCUMENT_FILE_ID_CHARS = 256

private const val MAX_CHAT_DOCUMENT_REFERENCE_CHARS = 2048

/**
 * Yields the trimmed id only if it has 1..256 characters, each a letter, digit, '-', '_', '.' or
 * ':'. For example " ab:c.1 " becomes "ab:c.1", while "a/b" gives null.
 */
fun normalizedChatDocumentMemoryFileId(rawFileId: String?): String? =
    rawFileId
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= MAX_CHAT_DOCUMENT_FILE_ID_CHARS }
        ?.takeIf { value -> value.all { char -> char.isLetterOrDigit() || char == '-' || char == '_' || char == '.' || char == ':' } }

fun normalizedChatDocumentSourceUrl(
    rawSourceUrl: String?,
    apiBaseUrl: String
): String? {
    // A null or blank reference, or one over 2048 characters after trimming, gives null before any
    // parsing.
    val value = rawSourceUrl?.trim().orEmpty()
        .takeIf { it.isNotEmpty() && it.length <= MAX_CHAT_DOCUMENT_REFERENCE_CHARS }
        ?: return null
    if (value.any(Char::isWhitespace)) return null
    if (value.contains('\\')) return null
    if (hasParentPathSegment(value)) return null

    // The length is checked again here because resolving a relative path against apiBaseUrl can
    // make it longer.
    val resolved = resolveServerMediaUrl(value, apiBaseUrl, true, false, true)
        ?.takeIf { it.length <= MAX_CHAT_DOCUMENT_REFERENCE_CHARS }
        ?: return null

    val resolvedUrl = resolved.toHttpUrlOrNull() ?: return null
    // Hosts outside the API origin must not point at local or private networks.
    if (!resolvedUrl.hasSameOriginAs(apiBaseUrl) && isDisallowedExternalDocumentHost(resolvedUrl.host)) return null

    return resolved
}

fun normalizedLegacyChatDocumentSourceUrl(
    rawReference: String?,
    apiBaseUrl: String
): String? {
    val value = rawReference?.trim().orEmpty()
        .takeIf { it.isNotEmpty() }
        ?: return null
    // Relative references without a leading "/" or "./", such as "docs/a.pdf", are rejected at
    // this step.
    val based = value.startsWith("https://", ignoreCase = true) ||
        value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("/") ||
        value.startsWith("./")
    if (!based) return null
    return normalizedChatDocumentSourceUrl(value, apiBaseUrl)
}

fun chatDocumentDownloadUrls(
    rawFileId: String?,
    rawSourceUrl: String?,
    apiBaseUrl: String
): List<String> {
    // Both candidates are added in order, and distinct drops the second if it equals the first.
    // The list is empty when neither input is valid.
    val urls = mutableListOf<String>()
    normalizedChatDocumentSourceUrl(rawSourceUrl, apiBaseUrl)
        ?.let(urls::add)
    normalizedChatDocumentMemoryFileId(rawFileId)
        ?.let { fileId -> memoryFileDownloadUrl(fileId, apiBaseUrl) }
        ?.let(urls::add)
    return urls.distinct()
}

/**
 * Query and fragment are cut off first, so a ".." there is not treated as a path segment. For
 * example "/a/../b" gives true.
 */
private fun hasParentPathSegment(value: String): Boolean =
    value.substringBefore('?')
        .substringBefore('#')
        .split('/', '\\')
        .any { part ->
            part == ".." ||
                part.equals("", ignoreCase = true) ||
                part.equals("", ignoreCase = true) ||
                part.equals("", ignoreCase = true)
        }

private fun isDisallowedExternalDocumentHost(value: String): Boolean {
    // Lowercasing and dropping trailing dots let "LOCALHOST." match "localhost".
    val host = value.lowercase().trimEnd('.')
    if (
        host == "localhost" ||
        host.endsWith(".localhost") ||
        host.endsWith(".local") ||
        host.endsWith(".internal")
    ) {
        return true
    }

    val ipv4 = host.toIpv4OctetsOrNull()
    if (ipv4 != null) {
        val a = ipv4[0]
        val b = ipv4[1]
        return a == 0 ||
            a == 10 ||
            a == 127 ||
            (a == 100 && b in 64..127) ||
            (a == 169 && b == 254) ||
            (a == 172 && b in 16..31) ||
            (a == 192 && (b == 0 || b == 168)) ||
            (a == 198 && b in 18..19) ||
            a >= 224
    }

    // A name that is neither IPv4 nor has a colon has already passed the name checks above, so it
    // is allowed.
    if (!host.contains(':')) return false

    val mappedIpv4 = host.substringAfterLast(':')
        .takeIf { it.toIpv4OctetsOrNull() != null && host.contains("ffff", ignoreCase = true) }
    if (mappedIpv4 != null) return isDisallowedExternalDocumentHost(mappedIpv4)

    val compactHost = host.replace(":", "")
    return host == "::" ||
        host == "::1" ||
        compactHost.startsWith("") ||
        compactHost.startsWith("") ||
        compactHost.startsWith("") ||
        compactHost.startsWith("") ||
        compactHost.startsWith("") ||
        compactHost.startsWith("") ||
        compactHost.startsWith("ff")
}

private fun String.toIpv4OctetsOrNull(): List<Int>? {
    val parts = split('.')
    if (parts.size != 4) return null
    return parts.map { part ->
        if (part.isEmpty() || part.length > 3 || part.any { !it.isDigit() }) return null
        part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
    }
}
