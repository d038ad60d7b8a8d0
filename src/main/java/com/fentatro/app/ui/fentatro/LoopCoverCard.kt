/*
 * Fetches a JSON manifest of looping videos, picks one entry by day of year, downloads it into the
 * app cache with size, name and content-type checks, and plays it muted and looping in a
 * VideoView. The composable runs the fetch once on the IO dispatcher, and any exception turns into
 * a null path, so the card renders nothing. materializeLoopCover writes to temporary files and
 * moves the media into place before its sidecar marker, which holds the byte count.
 * isCompletedLoopCoverCacheEntry counts a cached file as usable only when its length matches that
 * marker.
 */
package com.fentatro.app.ui.fentatro

import android.net.Uri
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.fentatro.app.ui.chat.copyMediaStream
import com.fentatro.app.ui.theme.LocalErmColors
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Brand loop cover. Pulls the loop manifest, picks the day's loop
 * (deterministic by day of year), downloads and caches it once and plays it
 * looped and muted. Renders nothing until the remote media is verified and
 * materialized in the local cache.
 */
@Composable
fun LoopCoverCard() {
    val context = LocalContext.current
    // Holds the absolute path of the cached loop; it stays null until the download succeeds and
    // stays null on failure.
    val path = remember { mutableStateOf<String?>(null) }
    // The Unit key runs the fetch once each time this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        path.value = withContext(Dispatchers.IO) {
            // Any exception from the network, the JSON parsing or the file code becomes null
            // through getOrNull below.
            runCatching {
                val manifestConnection =
                    (URL("https://brandcdn.example/loops/manifest.json").openConnection() as HttpURLConnection)
                        .apply {
                            connectTimeout = 8000
                            readTimeout = 8000
                        }
                val manifest = manifestConnection.useConnection {
                    requireSuccessfulLoopResponse(it)
                    it.inputStream.use { input ->
                        ByteArrayOutputStream().use { output ->
                            copyMediaStream(input, output, LOOP_MANIFEST_MAX_BYTES)
                            JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                        }
                    }
                }
                val loops = manifest.getJSONArray("loops")
                // An empty array returns null here, before the modulo below could divide by zero.
                if (loops.length() == 0) return@runCatching null
                val file = normalizedLoopCoverFilename(
                    loops.getJSONObject(
                        Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % loops.length(),
                    ).getString("file"),
                ) ?: throw IOException("Invalid loop cover filename")
                val dir = File(context.cacheDir, "brand-loops").apply { mkdirs() }
                val out = File(dir, file)
                // The entry is downloaded again unless both the file and a matching marker exist.
                // Both are deleted first so a stale marker cannot vouch for a new file.
                if (!isCompletedLoopCoverCacheEntry(out)) {
                    out.delete()
                    loopCoverCompletionMarker(out).delete()
                    val mediaConnection =
                        (URL("https://brandcdn.example/loops/$file").openConnection() as HttpURLConnection)
                            .apply {
                                connectTimeout = 8000
                                // The media body gets a longer read timeout than the manifest.
                                readTimeout = 60000
                            }
                    mediaConnection.useConnection { connection ->
                        requireSuccessfulLoopResponse(connection)
                        if (!isCompatibleLoopCoverContentType(connection.contentType)) {
                            throw IOException("Unexpected loop cover content type")
                        }
                        connection.inputStream.use { input ->
                            materializeLoopCover(
                                directory = dir,
                                filename = file,
                                declaredLength = connection.contentLengthLong.takeIf { it >= 0 },
                                input = input,
                            )
                        }
                    }
                }
                // The same path is returned whether the file came from the cache or was just
                // downloaded.
                out.absolutePath
            }.getOrNull()
        }
    }
    // Returning early renders nothing while loading or after a failure.
    val p = path.value ?: return
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .height(130.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color.Black)
            .border(1.dp, LocalErmColors.current.ringsPanelBorder, RoundedCornerShape(24.dp)),
        factory = { ctx ->
            VideoView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                isClickable = false
                isFocusable = false
                // After preparing, the player is set to loop and muted before playback starts.
                setOnPreparedListener { mp ->
                    mp.isLooping = true
                    mp.setVolume(0f, 0f)
                    start()
                }
                // The factory runs only when the view is created, so p is read once.
                setVideoURI(Uri.parse(p))
            }
        },
    )
}

/**
 * Disconnects in finally, so the connection is released even when block throws.
 */
private inline fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T =
    try {
        block(this)
    } finally {
        disconnect()
    }

/**
 * This cap is shared by the download limit and the cache validity check.
 */
internal const val LOOP_COVER_MAX_BYTES = 64L * 1024L * 1024L

private const val LOOP_MANIFEST_MAX_BYTES = 256L * 1024L
private val LOOP_COVER_EXTENSIONS = setOf("mp4", "webm", "mov", "m4v")

internal fun normalizedLoopCoverFilename(raw: String?): String? {
    // The trimmed name must be 1 to 120 characters long and must not be "." or "..".
    val name = raw?.trim()?.takeIf { it.length in 1..120 && it !in setOf(".", "..") } ?: return null
    // Only ASCII letters, Char.isDigit digits, dot, underscore and hyphen are allowed, which
    // excludes path separators.
    if (name.any { !(it in 'a'..'z' || it in 'A'..'Z' || it.isDigit() || it in "._-") }) {
        return null
    }
    // "Loop.MP4" passes, "a.tar.webm" passes, and "loop", having no extension, yields "" and is
    // rejected.
    return name.takeIf { it.substringAfterLast('.', "").lowercase() in LOOP_COVER_EXTENSIONS }
}

internal fun isCompatibleLoopCoverContentType(raw: String?): Boolean {
    // "Video/MP4; codecs=avc1" becomes "video/mp4".
    val contentType = raw?.substringBefore(';')?.trim()?.lowercase()
    // A missing or empty header is accepted.
    return contentType.isNullOrEmpty() ||
        contentType.startsWith("video/") ||
        contentType == "application/mp4" ||
        contentType == "application/octet-stream"
}

internal fun materializeLoopCover(
    directory: File,
    filename: String,
    declaredLength: Long?,
    input: InputStream,
    maxBytes: Long = LOOP_COVER_MAX_BYTES,
): File {
    val safeName = normalizedLoopCoverFilename(filename) ?: throw IOException("Invalid loop cover filename")
    // coerceAtLeast(1) keeps the limit positive even when maxBytes is zero or negative.
    val byteLimit = maxBytes.coerceAtLeast(1)
    // A declared length of 0 or one over the limit is rejected before any bytes are read.
    if (declaredLength == 0L || (declaredLength != null && declaredLength > byteLimit)) {
        throw IOException("Loop cover exceeds the local cache limit")
    }
    // mkdirs returns false when the directory already exists, so isDirectory decides whether that
    // is an error.
    if (!directory.mkdirs() && !directory.isDirectory) {
        error("Loop cover cache is unavailable")
    }
    val canonicalDirectory = directory.canonicalFile
    val destination = File(canonicalDirectory, safeName).canonicalFile
    // The destination is accepted only when, after canonicalization, it sits directly inside the
    // cache directory.
    if (destination.parentFile != canonicalDirectory) {
        error("Loop cover escaped its cache")
    }
    val marker = loopCoverCompletionMarker(destination)
    // The temporary files are created in the same directory, so the later move stays on one file
    // system.
    val temporary = File.createTempFile(".$safeName-", ".part", canonicalDirectory)
    val markerTemporary = File.createTempFile(".$safeName-", ".complete.part", canonicalDirectory)
    try {
        val written = temporary.outputStream().use { output ->
            copyMediaStream(input, output, byteLimit)
        }
        // A zero-byte body is rejected even when no length was declared.
        if (written <= 0) {
            throw IOException("Loop cover is empty")
        }
        // The media is moved before the marker is written, so an interruption between the two
        // leaves a file that the cache check treats as incomplete.
        promoteLoopCoverFile(temporary, destination)
        markerTemporary.writeText(written.toString(), Charsets.UTF_8)
        promoteLoopCoverFile(markerTemporary, marker)
    } catch (error: Throwable) {
        temporary.delete()
        markerTemporary.delete()
        destination.delete()
        marker.delete()
        throw error
    }
    // On success both temporaries have normally already been moved away, so these deletes find
    // nothing.
    temporary.delete()
    markerTemporary.delete()
    return destination
}

internal fun isCompletedLoopCoverCacheEntry(file: File): Boolean {
    val length = file.length()
    // A missing file reports length 0 and is rejected here.
    if (!file.isFile || length !in 1..LOOP_COVER_MAX_BYTES) return false
    // A missing or non-numeric marker gives null, which never equals the length.
    val expectedLength = runCatching {
        loopCoverCompletionMarker(file).readText(Charsets.UTF_8).trim().toLong()
    }.getOrNull()
    // A 1048576-byte file with the marker text "1048576" is considered complete.
    return expectedLength == length
}

// Sidecar file holding the byte count of a fully written cache entry.
private fun loopCoverCompletionMarker(file: File): File =
    File(file.parentFile ?: error("Required value was null."), ".${file.name}.complete")

private fun requireSuccessfulLoopResponse(connection: HttpURLConnection) {
    val status = connection.responseCode
    // Only 2xx statuses pass.
    if (status !in 200..299) {
        throw IOException("Loop cover request failed with HTTP ${connection.responseCode}")
    }
}

private fun promoteLoopCoverFile(temporary: File, target: File) {
    try {
        // The atomic move is tried first, with a plain replacing move as the fallback where atomic
        // moves are unsupported.
        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
