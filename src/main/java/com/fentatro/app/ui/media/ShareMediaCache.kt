/*
 * Copies a shared video stream into a cache directory under a byte cap. It writes to a hidden
 * ".part" temp file first and then moves it onto the final name, so that name appears only after a
 * complete copy. Each write first prunes the cache: expired and stale partial files go, then older
 * finished files beyond a count and total-size budget, while files modified in the last ten
 * minutes stay. The temp file is deleted in finally; after a successful move it no longer exists,
 * so that delete does nothing.
 */
package com.fentatro.app.ui.media

import com.fentatro.app.ui.chat.copyMediaStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal const val SHARE_VIDEO_MAX_BYTES = 512L * 1024L * 1024L
private const val SHARE_CACHE_MAX_FILES = 8
private const val SHARE_CACHE_MAX_TOTAL_BYTES = 1024L * 1024L * 1024L
private const val SHARE_CACHE_MAX_AGE_MILLIS = 24L * 60L * 60L * 1_000L
private const val ACTIVE_SHARE_GRACE_MILLIS = 10L * 60L * 1_000L
private const val STALE_PARTIAL_FILE_AGE_MILLIS = 10L * 60L * 1_000L

internal fun materializeBoundedShareVideo(
    directory: File,
    filename: String,
    declaredLength: Long?,
    input: InputStream,
    maxBytes: Long = SHARE_VIDEO_MAX_BYTES
): File {
    // A maxBytes of zero or below becomes a 1-byte limit.
    val byteLimit = maxBytes.coerceAtLeast(1L)
    // A null length is unknown and is bounded only by the copy; a declared 600 MiB against the 512
    // MiB default fails before any disk access.
    if (declaredLength == 0L || (declaredLength != null && declaredLength > byteLimit)) {
        throw IOException("Video exceeds the local share limit")
    }
    check(directory.mkdirs() || directory.isDirectory) { "Share cache is unavailable" }
    val canonicalDirectory = directory.canonicalFile
    val canonicalTarget = File(canonicalDirectory, filename).canonicalFile
    // A name like "../x.mp4" resolves outside the directory and fails this check with
    // IllegalStateException.
    check(canonicalTarget.parentFile == canonicalDirectory && canonicalTarget.name == filename) {
        "Invalid share cache filename"
    }
    pruneMediaShareCache(canonicalDirectory)
    val temporary = File.createTempFile(".${canonicalTarget.name}-", ".part", canonicalDirectory)
    try {
        val copied = temporary.outputStream().use { output -> copyMediaStream(input, output, byteLimit) }
        // An empty copy throws, and finally removes the temp file.
        if (copied <= 0L) throw IOException("Shared video is empty")
        promoteCompletedShareFile(temporary, canonicalTarget)
    } finally {
        temporary.delete()
    }
    return canonicalTarget
}

internal fun pruneMediaShareCache(directory: File, nowMillis: Long = System.currentTimeMillis()) {
    if (!directory.isDirectory) return
    // First pass: anything older than 24 hours goes, and a ".part" file goes after 10 minutes, so
    // a finished file 11 minutes old survives but a partial one does not.
    directory.listFiles().orEmpty()
        .filter { file ->
            file.isFile && (
                nowMillis - file.lastModified() > SHARE_CACHE_MAX_AGE_MILLIS ||
                    file.name.endsWith(".part") && nowMillis - file.lastModified() > STALE_PARTIAL_FILE_AGE_MILLIS
                )
        }
        .forEach { it.delete() }
    // Listed again after deletions, newest first, ignoring partial files.
    val files = directory.listFiles()
        .orEmpty()
        .filter { it.isFile && !it.name.endsWith(".part") }
        .sortedByDescending(File::lastModified)
    // Recently shared files are never removed, but still count toward the size budget.
    val freshlyShared = files.filter { nowMillis - it.lastModified() <= ACTIVE_SHARE_GRACE_MILLIS }
    val removable = files.filterNot(freshlyShared::contains)
    // Only the 8 newest older files are kept, so 11 of them lose the 3 oldest.
    removable.drop(SHARE_CACHE_MAX_FILES).forEach(File::delete)
    var retainedBytes = freshlyShared.sumOf { it.length().coerceAtLeast(0L) }
    removable.take(SHARE_CACHE_MAX_FILES).forEach { file ->
        retainedBytes += file.length().coerceAtLeast(0L)
        // Deleted sizes still count, so after the first overflow every older file goes too; fresh
        // 900 MiB plus 100 MiB stays, and a further 50 MiB reaches 1050 and is deleted.
        if (retainedBytes > SHARE_CACHE_MAX_TOTAL_BYTES) file.delete()
    }
}

/**
 * Replaces any existing file of the same name, falling back to a non-atomic move when the file
 * system cannot move atomically.
 */
private fun promoteCompletedShareFile(temporary: File, target: File) {
    try {
        Files.move(
            temporary.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
