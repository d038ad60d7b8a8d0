/*
 * Turns HTTP Content-Range header text into numbers and builds a MediaDataSource that reads a
 * video URL through an authenticated OkHttp client. The builder reads the current session from a
 * Hilt entry point and fails if there is no access token. It then derives a client with clamped
 * timeouts and no connection retry. It hands that client, the session epoch tag and a clamped byte
 * budget to the reader.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.media.MediaDataSource
import com.fentatro.app.data.auth.AuthSessionTag
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.OkHttpClient

private val SATISFIED_CONTENT_RANGE = Regex("""bytes\s+(\d+)-(\d+)/(\d+)""", RegexOption.IGNORE_CASE)
private val UNSATISFIED_CONTENT_RANGE = Regex("""bytes\s+\*/(\d+)""", RegexOption.IGNORE_CASE)

/**
 * Returns null for a missing, malformed or non-numeric header, or for one whose numbers disagree:
 * "bytes 0-99/100" gives (0, 99, 100), but "bytes 5-4/10" and "bytes 0-100/100" give null.
 */
fun parseSatisfiedContentRange(value: String?): SatisfiedVideoContentRange? {
    val match = SATISFIED_CONTENT_RANGE.matchEntire(value?.trim().orEmpty()) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val end = match.groupValues[2].toLongOrNull() ?: return null
    val total = match.groupValues[3].toLongOrNull() ?: return null
    return if (start <= end && end < total) SatisfiedVideoContentRange(start, end, total) else null
}

fun parseUnsatisfiedContentRange(value: String?): Long? {
    return UNSATISFIED_CONTENT_RANGE.matchEntire(value?.trim().orEmpty())
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()
}

suspend fun appOwnedVideoRangeDataSource(
    context: Context,
    url: String,
    networkTimeoutMillis: Long = VIDEO_RANGE_CALL_TIMEOUT_MILLIS,
    byteBudgetBytes: Long = VIDEO_RANGE_DEFAULT_BYTE_BUDGET_BYTES,
): MediaDataSource {
    val appContext = context.applicationContext
    val entryPoint = EntryPointAccessors.fromApplication(
        appContext,
        ChatMediaNetworkEntryPoint::class.java,
    )
    val sessionSnapshot = entryPoint.tokenStore().currentSession()
    val accessToken = sessionSnapshot.accessToken
    // Throws before any client is built, so callers get a typed failure instead of an
    // unauthenticated request.
    if (accessToken.isNullOrBlank()) {
        throw VideoRangeDataSourceException(
            VideoRangeFailureKind.NO_AUTHENTICATED_SESSION,
            "Authenticated video session is unavailable",
        )
    }
    // A requested 500 ms becomes 1000 ms; with the 20000 ms default, connect waits 10000 ms while
    // read and call allow 20000 ms.
    val timeout = networkTimeoutMillis.coerceIn(1_000L, 60_000L)
    val client = entryPoint.authenticatedMediaClient().newBuilder()
        .connectTimeout(minOf(10_000L, timeout), TimeUnit.MILLISECONDS)
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .callTimeout(timeout, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()
    return AuthenticatedVideoRangeDataSource(
        reader = AuthenticatedVideoRangeReader(
            httpClient = client,
            url = url,
            authSessionTag = AuthSessionTag(sessionSnapshot.epoch),
            byteBudgetBytes = byteBudgetBytes.coerceIn(1L, VIDEO_RANGE_DEFAULT_BYTE_BUDGET_BYTES),
        ),
    )
}

internal const val VIDEO_RANGE_CHUNK_SIZE_BYTES = 256 * 1024
internal const val VIDEO_RANGE_DEFAULT_BYTE_BUDGET_BYTES = 12L * 1024L * 1024L
internal const val VIDEO_RANGE_IGNORED_RESPONSE_CAP_BYTES = 2L * 1024L * 1024L
internal const val VIDEO_RANGE_CALL_TIMEOUT_MILLIS = 20_000L

// Saturates to Long.MAX_VALUE when the length is not positive or the end would overflow.
internal fun inclusiveEnd(start: Long, length: Long): Long {
    // With start 10 and length 5 the end is 14.
    if (length <= 0L || start > Long.MAX_VALUE - (length - 1L)) return Long.MAX_VALUE
    return start + length - 1L
}
