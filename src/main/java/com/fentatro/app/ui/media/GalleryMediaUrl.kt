package com.fentatro.app.ui.media

import com.fentatro.app.data.auth.resolveServerMediaUrl
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private val legacyFentatroMediaSubdomains = setOf("cdn", "media", "files", "static")
private val activeFentatroMediaSubdomains = listOf("app", "api")
const val GALLERY_MEDIA_PREVIEW_ATTEMPT_TIMEOUT_MILLIS = 15_000L
const val GALLERY_VIDEO_PREVIEW_ATTEMPT_TIMEOUT_MILLIS = 25_000L
const val GALLERY_MEDIA_TRANSFER_ATTEMPT_TIMEOUT_MILLIS = 60_000L
const val VIDEO_NATIVE_PREPARE_TIMEOUT_MILLIS = 20_000L

fun resolveGalleryMediaUrl(
    rawUrl: String,
    apiBaseUrl: String = "https://media-api.example/",
): String? = resolveServerMediaUrl(rawUrl, apiBaseUrl, true, true, true)

/** Returns the URLs to try, in order, for one Gallery media object. */
fun galleryMediaTransportCandidates(
    rawUrl: String,
    apiBaseUrl: String = "https://media-api.example/",
): List<String> {
    val raw = rawUrl.trim()
    if (raw.isEmpty() || raw.any(Char::isWhitespace) || raw.startsWith("//")) {
        return emptyList()
    }
    if (raw.isAndroidLocalMediaUri()) return listOf(raw)

    val canonical = resolveGalleryMediaUrl(raw, apiBaseUrl) ?: return emptyList()
    if (canonical.startsWith("data:", ignoreCase = true)) return listOf(canonical)
    val base = apiBaseUrl.toHttpUrlOrNull() ?: return listOf(canonical)
    val canonicalUrl = canonical.toHttpUrlOrNull() ?: return listOf(canonical)
    val rawUrl = raw.toHttpUrlOrNull()
    val primaryHost = base.fentatroCanonicalHost()
    val fentatroHosts = buildSet {
        add(primaryHost)
        activeFentatroMediaSubdomains.forEach { prefix -> add("$prefix.$primaryHost") }
        legacyFentatroMediaSubdomains.forEach { prefix -> add("$prefix.$primaryHost") }
    }
    // The raw host is preferred, because resolving may have rewritten it.
    val requestedHost = (rawUrl?.host ?: canonicalUrl.host).lowercase(Locale.ROOT)
    // Hosts outside the family get no fallbacks.
    if (requestedHost !in fentatroHosts) return listOf(canonical)
    val template = rawUrl ?: canonicalUrl
    val requestedAlias = legacyFentatroMediaSubdomains.any {
        requestedHost.equals("$it.$primaryHost", ignoreCase = true)
    }

    // Keeps the template's path and query, and forces https on port 443.
    fun aliasCandidate(host: String): String = template.newBuilder()
        .scheme("https")
        .host(host)
        .port(443)
        .fragment(null)
        .build()
        .toString()

    return buildList {
        // Legacy hosts are never tried themselves; a request for one falls back
        // to the primary host and the active subdomains.
        if (!requestedAlias && rawUrl?.isHttps == true) add(rawUrl.withoutFragment().toString())
        if (!requestedAlias) add(canonicalUrl.withoutFragment().toString())
        // Alias hosts are added only when the base itself is https.
        if (base.isHttps) {
            (listOf(primaryHost) + activeFentatroMediaSubdomains.map { "$it.$primaryHost" })
                .forEach { add(aliasCandidate(it)) }
        }
    }.distinct()
}

/**
 * Tries each transport candidate in order, each within its own timeout, and
 * returns the first non-null result, or null when every candidate fails.
 */
suspend fun <T> firstSuccessfulGalleryTransport(
    rawUrl: String,
    apiBaseUrl: String = "https://media-api.example/",
    attemptTimeoutMillis: Long = GALLERY_MEDIA_PREVIEW_ATTEMPT_TIMEOUT_MILLIS,
    loader: suspend (String) -> T?,
): T? {
    galleryMediaTransportCandidates(rawUrl, apiBaseUrl).forEach { candidate ->
        try {
            // withTimeoutOrNull returns null without running the block when the limit is zero or
            // less, so the floor of 1 ms makes sure the loader starts. A timeout also gives null,
            // which moves on to the next candidate.
            withTimeoutOrNull(attemptTimeoutMillis.coerceAtLeast(1L)) { loader(candidate) }?.let { return it }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Try the next candidate.
        }
    }
    return null
}

/**
 * Runs each transport candidate to completion, without a timeout, and returns
 * the first non-null result, or null when every candidate fails.
 */
suspend inline fun <T> firstSuccessfulOwnedGalleryTransport(
    rawUrl: String,
    apiBaseUrl: String = "https://media-api.example/",
    loader: suspend (String) -> T?,
): T? {
    galleryMediaTransportCandidates(rawUrl, apiBaseUrl).forEach { candidate ->
        try {
            // Non-local return, allowed because the function is inline.
            loader(candidate)?.let { return it }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Try the next candidate.
        }
    }
    return null
}

/** True when the candidate is an HTTP(S) URL rather than a local or data URI. */
fun shouldMaterializeGalleryVideoCandidate(candidate: String): Boolean =
    candidate.toHttpUrlOrNull() != null

private fun String.isAndroidLocalMediaUri(): Boolean =
    startsWith("content://", ignoreCase = true) ||
        startsWith("android.resource://", ignoreCase = true) ||
        runCatching { URI(this) }.getOrNull()?.let { uri ->
            uri.scheme.equals("file", ignoreCase = true) &&
                uri.rawAuthority.isNullOrEmpty() &&
                uri.path?.startsWith('/') == true
        } == true

/**
 * Prefixes are stripped once each in this order, so "api.media-api.example" gives
 * "media-api.example".
 */
private fun HttpUrl.fentatroCanonicalHost(): String = host
    .removePrefix("api.")
    .removePrefix("app.")
    .removePrefix("www.")
    .removePrefix("cdn.")
    .removePrefix("media.")
    .removePrefix("files.")
    .removePrefix("static.")

private fun HttpUrl.withoutFragment(): HttpUrl =
    if (fragment == null) this else newBuilder().fragment(null).build()
