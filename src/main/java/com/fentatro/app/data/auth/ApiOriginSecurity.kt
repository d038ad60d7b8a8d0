/*
 * These helpers allow the bearer token only on URLs whose scheme, host and port match the trusted
 * origin, and never on the public auth paths. The other helpers check session tags against the
 * token store's current session.
 */
package com.fentatro.app.data.auth

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

fun HttpUrl.hasSameOriginAs(trustedUrl: String): Boolean {
    // If the trusted URL cannot be parsed, nothing matches it, so no token is ever attached.
    val trusted = trustedUrl.toHttpUrlOrNull() ?: return false
    return scheme.equals(trusted.scheme, ignoreCase = true) &&
        host.equals(trusted.host, ignoreCase = true) &&
        port == trusted.port
}

fun Request.withApiAccessToken(
    accessToken: String?,
    trustedUrl: String,
): Request {
    if (
        accessToken.isNullOrBlank()
        || !url.hasSameOriginAs(trustedUrl)
        || url.encodedPath in publicAuthPaths
    ) {
        return this
    }
    return newBuilder().header("Authorization", "Bearer $accessToken").build()
}

internal fun Request.withCurrentApiCredentials(tokenStore: AuthTokenStore): Request {
    val authorization = header("Authorization") ?: return this
    val tag = tag(AuthSessionTag::class.java) ?: throw IOException("Blocked untagged API credentials")
    val current = runBlocking { tokenStore.currentSession() }
    val currentAuthorization = current.accessToken?.takeIf(String::isNotBlank)?.let { "Bearer $it" }
    // A mismatched epoch or a missing token blocks the request instead of resending old
    // credentials. For example, a tag with epoch 4 against a current epoch of 5 throws.
    if (tag.epoch != current.epoch || currentAuthorization == null) {
        throw IOException("Blocked stale API credentials")
    }
    // When the epoch matches but the token was refreshed, the header is rewritten to the current
    // token.
    return if (authorization == currentAuthorization) {
        this
    } else {
        newBuilder().header("Authorization", currentAuthorization).build()
    }
}

/**
 * An untagged request yields null, which is not equal to true, so it never counts as stale.
 */
fun Request.hasStalePinnedSession(currentEpoch: Long): Boolean = tag(AuthSessionTag::class.java)?.epoch?.let { epoch ->
    epoch != currentEpoch
} == true

fun Request.requiresPinnedAuthSession(trustedUrl: String): Boolean =
    url.hasSameOriginAs(trustedUrl) &&
        url.encodedPath !in publicAuthPaths &&
        method !in setOf("GET", "HEAD", "OPTIONS")

private val publicAuthPaths = setOf(
    "/api/auth/login",
    "/api/auth/refresh",
    "/api/auth/forgot",
    "/api/auth/reset",
)
