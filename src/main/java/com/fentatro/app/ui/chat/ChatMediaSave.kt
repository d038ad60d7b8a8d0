/*
 * Prepares chat media for saving to the gallery and for video playback. For saving, it picks a
 * file name, MIME type and folder from a content type. For playback, it decides whether a video
 * URL must go through the authenticated client, then copies that stream into a cache file under a
 * byte cap. prepareVideoPlaybackSource builds the HTTP source from the Hilt entry point and passes
 * it to materializeVideoPlaybackSource. That function creates the cache directory and hands off to
 * a blocking copy, which checks the content type and length before streaming through
 * copyMediaStream. The temporary file goes to the caller only once the whole copy succeeds.
 * allowedLocalMediaFile limits file URLs to the given storage roots.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.os.Environment
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.hasSameOriginAs
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal const val GENERIC_MEDIA_ACCEPT_HEADER = "*/*"
internal const val VIDEO_MEDIA_ACCEPT_HEADER =
    "video/mp4,video/webm,video/quicktime,video/*,application/mp4,application/octet-stream,*/*;q=0.8"

/** Upper bound for a video playback file materialized into the cache. */
internal const val VIDEO_PLAYBACK_MAX_MATERIALIZED_BYTES = 512L * 1024L * 1024L
internal const val VIDEO_PREVIEW_MAX_MATERIALIZED_BYTES = 96L * 1024L * 1024L
/**
 * appOwnedMediaSource clamps this value to between 1 and 120 seconds.
 */
internal const val DEFAULT_APP_MEDIA_NETWORK_TIMEOUT_MILLIS = 60_000L

internal fun isCompatibleMediaContentType(
    rawContentType: String?,
    expectedKind: ChatMediaKind,
): Boolean {
    // Parameters and case are stripped, so "Video/MP4; codecs=avc1" becomes "video/mp4". A missing
    // header is accepted right away.
    val contentType = rawContentType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?: return true
    // A blank or generic binary type carries no usable hint, so only a clearly different declared
    // type such as "text/html" is rejected.
    if (contentType.isEmpty() || contentType == "application/octet-stream") return true
    return when (expectedKind) {
        ChatMediaKind.Image -> contentType.startsWith("image/")
        ChatMediaKind.Video -> contentType.startsWith("video/") || contentType == "application/mp4"
    }
}

/**
 * Derives the saved file name, MIME type and relative path for [kind]. A content type that does not
 * belong to [kind] falls back to the kind's default type.
 */
internal fun specFor(
    kind: ChatMediaKind,
    rawContentType: String?,
    nowMillis: Long,
): ChatMediaSaveSpec {
    val normalized = rawContentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
    // This check is stricter than isCompatibleMediaContentType: "application/mp4" or
    // "application/octet-stream" for a video falls back to "video/mp4".
    val mime = normalized?.takeIf {
        when (kind) {
            ChatMediaKind.Image -> it.startsWith("image/")
            ChatMediaKind.Video -> it.startsWith("video/")
        }
    } ?: when (kind) {
        ChatMediaKind.Image -> "image/jpeg"
        ChatMediaKind.Video -> "video/mp4"
    }
    // A type that passes the prefix check but is not listed keeps its MIME type and gets the
    // default extension, e.g. "image/heic" is saved with "jpg".
    val extension = when (mime) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        "video/webm" -> "webm"
        "video/quicktime" -> "mov"
        else -> if (kind == ChatMediaKind.Image) "jpg" else "mp4"
    }
    val folder = if (kind == ChatMediaKind.Image) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
    // Example: Image, "image/png", nowMillis 1000 gives "fentatro_1000.png" under
    // "Pictures/Fentatro".
    return ChatMediaSaveSpec(
        kind = kind,
        displayName = "fentatro_${nowMillis}.$extension",
        mimeType = mime,
        relativePath = "$folder/Fentatro",
    )
}

/**
 * OkHttp parses only http and https URLs, so file: or malformed URLs return false here and are
 * played directly.
 */
internal fun requiresAuthenticatedVideoPreparation(
    url: String,
    apiBaseUrl: String = "https://app.example/",
): Boolean = url.toHttpUrlOrNull()?.hasSameOriginAs(apiBaseUrl) == true

/**
 * Converts only authenticated app-owned video streams to a local cache file. Other URLs are played
 * directly unless [forceMaterialization] is set.
 */
internal suspend fun prepareVideoPlaybackSource(
    context: Context,
    url: String,
    forceMaterialization: Boolean = false,
    networkTimeoutMillis: Long = DEFAULT_APP_MEDIA_NETWORK_TIMEOUT_MILLIS,
    maxMaterializedBytes: Long = VIDEO_PLAYBACK_MAX_MATERIALIZED_BYTES,
): PreparedVideoPlaybackSource {
    if (!forceMaterialization && !requiresAuthenticatedVideoPreparation(url)) {
        return PreparedVideoPlaybackSource(url)
    }
    // appOwnedMediaSource reads the session once, so this whole download is tagged with the
    // session present at this moment.
    val source = withContext(Dispatchers.IO) {
        appOwnedMediaSource(
            context = context,
            networkTimeoutMillis = networkTimeoutMillis,
            requestAcceptHeader = VIDEO_MEDIA_ACCEPT_HEADER,
        )
    }
    return materializeVideoPlaybackSource(
        source = source,
        url = url,
        directory = File(context.cacheDir, "videos/playback"),
        maxMaterializedBytes = maxMaterializedBytes,
    )
}

/**
 * [maxMaterializedBytes] caps the copy even when the response has no Content-Length. A failed or
 * oversized download leaves no cached file behind.
 */
internal suspend fun materializeVideoPlaybackSource(
    source: RemoteMediaSource,
    url: String,
    directory: File,
    maxMaterializedBytes: Long = VIDEO_PLAYBACK_MAX_MATERIALIZED_BYTES,
): PreparedVideoPlaybackSource {
    // The file is recorded inside the IO block. If the coroutine is cancelled after the block
    // finishes but before its result is returned, the catch below can still delete the file.
    val ownedFile = AtomicReference<File?>(null)
    try {
        val prepared = runInterruptible(Dispatchers.IO) {
            // mkdirs returns false when the directory already exists, so isDirectory separates
            // that case from a real failure.
            if (!directory.mkdirs() && !directory.isDirectory) {
                throw IllegalStateException("Video playback cache is unavailable")
            }
            // A zero or negative limit is raised to 1 byte, so the copy is always bounded.
            materializeVideoPlaybackSourceBlocking(source, url, directory, maxMaterializedBytes.coerceAtLeast(1L))
                .also { ownedFile.set(it.temporaryFile) }
        }
        // Clearing the reference hands ownership of the file to the caller before returning.
        ownedFile.set(null)
        return prepared
    } catch (throwable: Throwable) {
        ownedFile.getAndSet(null)?.delete()
        throw throwable
    }
}

private fun materializeVideoPlaybackSourceBlocking(
    source: RemoteMediaSource,
    url: String,
    directory: File,
    maxMaterializedBytes: Long,
): PreparedVideoPlaybackSource {
    var ownedFile: File? = null
    // completed is set only after the response is closed without error, so the finally block
    // deletes a partial file on any exception or interrupt.
    var completed = false
    return try {
        val prepared = source.open(url).use { remote ->
            if (!isCompatibleMediaContentType(remote.contentType, ChatMediaKind.Video)) {
                throw IOException("Unexpected gallery video content type")
            }
            // Only a declared zero length is rejected here. An unknown (null) length goes on to
            // the copy and is checked by the copy count.
            if (remote.contentLength == 0L) throw IOException("Gallery video response is empty")
            // Example: a declared 600 MiB against the 512 MiB default fails before any file is
            // created.
            if (remote.contentLength?.let { it > maxMaterializedBytes } == true) {
                throw IOException("Media exceeds the local preview limit")
            }
            val extension = videoPlaybackFileExtension(url, remote.contentType)
            // The suffix chosen above keeps the temp file name unique in directory while giving
            // players a usable extension.
            val tempFile = File.createTempFile("fentatro_playback_", extension, directory)
                .also { ownedFile = it }
            val copied = remote.input.use { input ->
                tempFile.outputStream().use { output ->
                    copyMediaStream(input, output, maxMaterializedBytes)
                }
            }
            // This catches an empty body whose length was not declared.
            if (copied <= 0L) throw IOException("Gallery video response is empty")
            PreparedVideoPlaybackSource(tempFile.absolutePath, tempFile)
        }
        completed = true
        prepared
    } finally {
        if (!completed) ownedFile?.delete()
    }
}

internal fun videoPlaybackFileExtension(url: String, rawContentType: String?): String {
    when (
        rawContentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase(Locale.ROOT)
    ) {
        "video/webm" -> return ".webm"
        "video/mp4", "application/mp4" -> return ".mp4"
        "video/quicktime", "video/x-quicktime", "video/mov" -> return ".mov"
        "video/x-m4v" -> return ".m4v"
        "video/x-matroska" -> return ".mkv"
    }
    return when (
        url
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
    ) {
        "webm" -> ".webm"
        "mov" -> ".mov"
        "m4v" -> ".m4v"
        "mkv" -> ".mkv"
        else -> ".mp4"
    }
}

/** Copies at most one byte beyond the limit, turning unknown-length streams into a hard fail-closed cap. */
@Throws(IOException::class)
internal fun copyMediaStream(input: InputStream, output: OutputStream, maxBytes: Long?): Long {
    // A null maxBytes means no cap. Otherwise the cap is at least 1 byte.
    val boundedBytes = maxBytes?.coerceAtLeast(1L)
    val buffer = ByteArray(8 * 1024)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) return total
        total += read
        // The check runs before the write, so a chunk that crosses the limit is never written.
        // Example: with limit 10000 and 8192-byte reads, the second read makes total 16384 and
        // throws with 8192 bytes written.
        if (boundedBytes != null && total > boundedBytes) {
            throw IOException("Media exceeds the local preview limit")
        }
        output.write(buffer, 0, read)
    }
}

/** Creates an authenticated media source limited to app-owned local roots and bounded network timeouts. */
internal fun appOwnedMediaSource(
    context: Context,
    networkTimeoutMillis: Long = DEFAULT_APP_MEDIA_NETWORK_TIMEOUT_MILLIS,
    requestAcceptHeader: String = GENERIC_MEDIA_ACCEPT_HEADER,
): HttpRemoteMediaSource {
    val applicationContext = context.applicationContext
    val entryPoint = EntryPointAccessors.fromApplication(
        applicationContext,
        ChatMediaNetworkEntryPoint::class.java,
    )
    // The tag is computed once and the lambda below returns that same value for every request made
    // by this source.
    val sessionTag = pinnedMediaSessionTag(entryPoint.tokenStore().cachedSessionOrNull())
    // Example: 60000 gives a 15000 ms connect timeout and 60000 ms read and call timeouts; 500 is
    // raised to 1000 for all three.
    val boundedTimeout = networkTimeoutMillis.coerceIn(1_000L, 120_000L)
    val client = entryPoint.authenticatedMediaClient().newBuilder()
        .connectTimeout(minOf(15_000L, boundedTimeout), TimeUnit.MILLISECONDS)
        .readTimeout(boundedTimeout, TimeUnit.MILLISECONDS)
        .callTimeout(boundedTimeout, TimeUnit.MILLISECONDS)
        .build()
    // Local file URLs are served only from these three app directories (see
    // allowedLocalMediaFile).
    return HttpRemoteMediaSource(
        allowedLocalRoots = listOf(
            File(context.filesDir, "chat_images"),
            File(context.cacheDir, "images"),
            File(context.cacheDir, "videos"),
        ),
        httpClient = client,
        authSessionTag = { sessionTag },
        requestAcceptHeader = requestAcceptHeader,
    )
}

/** A missing or blank access token pins the unavailable epoch instead of the session's epoch. */
private const val UNAVAILABLE_MEDIA_SESSION_EPOCH = Long.MIN_VALUE

/**
 * A snapshot with a null or blank access token is treated the same as no session.
 */
internal fun pinnedMediaSessionTag(session: AuthSessionSnapshot?): AuthSessionTag =
    AuthSessionTag(
        session?.takeUnless { it.accessToken.isNullOrBlank() }?.epoch ?: UNAVAILABLE_MEDIA_SESSION_EPOCH,
    )

internal fun allowedLocalMediaFile(url: String, allowedRoots: List<File>): File {
    // File(URI) accepts only absolute file: URIs and throws otherwise. canonicalFile resolves ".."
    // and symlinks, so the root check compares real paths.
    val file = File(URI(url)).canonicalFile
    if (!file.isFile) error("Local media is unavailable")
    val candidate = file.toPath()
    if (
        allowedRoots.none { root ->
            runCatching { candidate.startsWith(root.canonicalFile.toPath()) }.getOrDefault(false)
        }
    ) {
        error("Local media is outside application storage")
    }
    return file
}
