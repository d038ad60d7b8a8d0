/*
 * Stores chat documents as randomly named files under the app's private chat_images directory,
 * reads them back within a size limit, and tracks persisted read grants on content URIs as the
 * other kind of durable source. Writing takes two steps: plan a target URI, then publish bytes to
 * it. Publishing fills a temporary .part file and hard-links it into place, so the target never
 * holds a partial write. Paths are canonicalised and checked against the chat_images root before
 * use. A cleanup pass deletes expired document- files from private_staging session folders and
 * document_drafts, keeping retained URIs.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fentatro.app.util.FileSizeLimitExceededException
import com.fentatro.app.util.readBytesBounded
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
 */
const val CHAT_DOCUMENT_CACHE_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L

/**
 * 26,214,400 = 25 * 1024 * 1024 bytes.
 */
internal const val CHAT_DOCUMENT_MAX_BYTES = 26_214_400

fun cacheChatDocumentBytes(
    context: Context,
    outputDirectory: File,
    filename: String,
    bytes: ByteArray,
): String {
    // Planning returns a fresh random name, so repeated calls never share a target.
    val plannedUri = plannedChatDocumentCacheUri(context, outputDirectory, filename)
    return cacheChatDocumentBytesAtUri(context, plannedUri, bytes)
}

fun plannedChatDocumentCacheUri(
    context: Context,
    outputDirectory: File,
    filename: String,
): String {
    // Canonicalising both sides resolves ".." and symlinks before the prefix check, so a directory
    // outside chat_images fails with IllegalArgumentException.
    val chatImagesRoot = File(context.filesDir, "chat_images").canonicalFile
    val destinationDirectory = outputDirectory.canonicalFile
    require(destinationDirectory.toPath().startsWith(chatImagesRoot.toPath())) {
        "Unsafe document cache directory"
    }
    // Keeps only a 1–10 character letter-or-digit suffix after the last dot, lowercased:
    // "Report.PDF" gives ".pdf", "a.tar.gz" gives ".gz", and "notes" or "x.a-b" give none.
    val extension = filename
        .substringAfterLast('.', "")
        .lowercase()
        .takeIf { it.length in 1..10 && it.all(Char::isLetterOrDigit) }
        ?.let { ".$it" }
        .orEmpty()
    // The "document-" prefix is what publishing requires and what cleanup looks for.
    val output = File(destinationDirectory, "document-${UUID.randomUUID()}$extension").canonicalFile
    require(output.parentFile == destinationDirectory) { "Unsafe document cache target" }
    return output.toURI().toString()
}

fun cacheChatDocumentBytesAtUri(
    context: Context,
    plannedUri: String,
    bytes: ByteArray,
): String {
    // Fails before any file is created, rather than partway through the copy.
    require(bytes.size <= CHAT_DOCUMENT_MAX_BYTES) { "Document is too large" }
    ByteArrayInputStream(bytes).use { input ->
        return cacheChatDocumentInputAtUri(context, plannedUri, input)
    }
}

fun cacheChatDocumentInputAtUri(
    context: Context,
    plannedUri: String,
    input: InputStream,
): String {
    val root = File(context.filesDir, "chat_images").canonicalFile
    // File(URI) throws for URIs that are not absolute file: URIs.
    val target = File(URI(plannedUri)).canonicalFile
    publishChatDocumentInputAtomically(root, target, input)
    // Returns the caller's string unchanged, not the canonical path.
    return plannedUri
}

fun publishChatDocumentInputAtomically(
    safeRoot: File,
    rawTarget: File,
    input: InputStream,
    maxBytes: Int = CHAT_DOCUMENT_MAX_BYTES,
): File {
    require(maxBytes >= 0) { "maxBytes must be non-negative" }
    val root = safeRoot.canonicalFile
    val target = rawTarget.canonicalFile
    val directory = checkNotNull(target.parentFile) {
        "Document cache destination has no parent"
    }.canonicalFile
    require(directory.toPath().startsWith(root.toPath())) { "Unsafe document cache directory" }
    if (!directory.isDirectory) {
        check(directory.mkdirs()) { "Unable to create document cache directory" }
    }
    require(target.name.startsWith("document-") && !target.name.endsWith(".part")) {
        "Unsafe document cache filename"
    }
    require(target.parentFile == directory) { "Unsafe document cache target" }

    // A valid existing target counts as already published and the input is not read, so repeating
    // a publish is harmless.
    if (target.isFile && target.length() in 0L..maxBytes.toLong()) return target
    // A directory or oversized file at the target is refused rather than overwritten.
    check(!target.exists()) { "Unable to replace invalid document cache target" }

    val pending = File(directory, "document-pending-${UUID.randomUUID()}.part").canonicalFile
    require(pending.parentFile == directory) { "Unsafe document cache temporary target" }
    try {
        pending.outputStream().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-length read adds nothing, so the loop just reads again.
                if (read == 0) continue
                // Comparing against maxBytes - read avoids Int overflow in total + read; with
                // maxBytes 10, total 8 and read 4, 8 > 6 throws before writing.
                if (total > maxBytes - read) throw FileSizeLimitExceededException()
                output.write(buffer, 0, read)
                total += read
            }
            output.flush()
            // Syncing before linking makes sure the linked file's contents have reached storage.
            output.fd.sync()
        }
        // A hard link publishes the fully written file without overwriting an existing target.
        try {
            Files.createLink(target.toPath(), pending.toPath())
        } catch (_: FileAlreadyExistsException) {
            // Another writer linked first; their file is accepted only if it is a regular file
            // within the limit.
            check(target.isFile && target.length() in 0L..maxBytes.toLong()) {
                "Unable to publish document cache atomically"
            }
        }
    } finally {
        // The temporary name is removed in every case; after a successful link the target still
        // holds the data, and delete errors are ignored.
        runCatching { pending.delete() }
    }
    return target
}

fun readCachedChatDocument(
    context: Context,
    rawUri: String,
): ByteArray? = runCatching {
    val root = File(context.filesDir, "chat_images").canonicalFile
    val file = File(URI(rawUri)).canonicalFile
    // Unlike publishing, this does not require the "document-" prefix; any file under the root is
    // readable.
    if (!file.isFile || !file.toPath().startsWith(root.toPath())) return@runCatching null
    if (file.length() !in 0L..CHAT_DOCUMENT_MAX_BYTES.toLong()) return@runCatching null
    file.inputStream().buffered().use { it.readBytesBounded() }
}.getOrNull()

fun isDurableCachedChatDocument(
    context: Context,
    rawUri: String?,
): Boolean {
    // Null or blank input returns false without touching the file system.
    val uri = rawUri?.takeIf(String::isNotBlank) ?: return false
    return runCatching {
        val root = File(context.filesDir, "chat_images").canonicalFile
        val file = File(URI(uri)).canonicalFile
        file.isFile &&
            file.toPath().startsWith(root.toPath()) &&
            file.length() in 0L..CHAT_DOCUMENT_MAX_BYTES.toLong()
    }.getOrDefault(false)
}

fun retainChatDocumentReadPermission(
    context: Context,
    uri: Uri,
): Boolean {
    // Only content URIs can carry persistable grants.
    if (uri.scheme != "content") return false
    val resolver = context.contentResolver
    return runCatching {
        if (resolver.persistedUriPermissions.any { it.isReadPermission && it.uri == uri }) {
            return@runCatching true
        }
        // This throws when the grant is not persistable, and runCatching turns that into false;
        // the list is queried again to confirm the grant took.
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        resolver.persistedUriPermissions.any { it.isReadPermission && it.uri == uri }
    }.getOrDefault(false)
}

fun hasRetainedChatDocumentReadPermission(
    context: Context,
    rawUri: String?,
): Boolean {
    val uri = rawUri?.takeIf(String::isNotBlank)?.let(Uri::parse) ?: return false
    if (uri.scheme != "content") return false
    return runCatching {
        context.contentResolver.persistedUriPermissions
            .any { it.isReadPermission && it.uri == uri }
    }.getOrDefault(false)
}

/**
 * True if either a cached file or a retained grant backs the URI.
 */
fun isDurableChatDocumentSource(
    context: Context,
    rawUri: String?,
): Boolean = isDurableCachedChatDocument(context, rawUri) ||
    hasRetainedChatDocumentReadPermission(context, rawUri)

fun releaseChatDocumentReadPermission(
    context: Context,
    rawUri: String?,
) {
    val uri = rawUri?.takeIf(String::isNotBlank)?.let(Uri::parse) ?: return
    if (uri.scheme != "content") return
    // Errors such as releasing a grant never held are ignored.
    runCatching {
        context.contentResolver.releasePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }
}

fun deleteCachedChatDocument(
    context: Context,
    rawUri: String?,
) {
    val uri = rawUri?.takeIf(String::isNotBlank) ?: return
    // Wraps the single URI in a list for deleteChatImageFiles.
    deleteChatImageFiles(context, listOf(uri))
}

fun cleanupStaleCachedChatDocuments(
    context: Context,
    retainedUris: Set<String>,
    nowMillis: Long = System.currentTimeMillis(),
): Int = cleanupStaleCachedChatDocumentsUnderRoot(
    chatImagesRoot = File(context.filesDir, "chat_images"),
    retainedUris = retainedUris,
    nowMillis = nowMillis,
)

fun cleanupStaleCachedChatDocumentsUnderRoot(
    chatImagesRoot: File,
    retainedUris: Set<String>,
    nowMillis: Long,
    maxAgeMillis: Long = CHAT_DOCUMENT_CACHE_MAX_AGE_MILLIS,
): Int {
    // If any canonical root cannot be resolved, nothing is deleted and 0 is returned.
    val root = runCatching { chatImagesRoot.canonicalFile }.getOrNull() ?: return 0
    val privateRoot = runCatching { File(root, "private_staging").canonicalFile }.getOrNull()
        ?: return 0
    val documentDrafts = runCatching { File(root, "document_drafts").canonicalFile }.getOrNull()
        ?: return 0
    // Unparseable retained URIs are dropped; the others are compared by canonical path.
    val retainedPaths = retainedUris.mapNotNull { raw ->
        runCatching { File(URI(raw)).canonicalFile.toPath() }.getOrNull()
    }.toSet()
    // A negative max age counts as 0. With now 100,000,000 and the default age, expiredBefore is
    // 13,600,000.
    val expiredBefore = nowMillis - maxAgeMillis.coerceAtLeast(0L)
    var deleted = 0

    if (privateRoot.isDirectory && privateRoot.toPath().startsWith(root.toPath())) {
        privateRoot.listFiles().orEmpty().forEach { sessionDirectory ->
            val canonical = runCatching { sessionDirectory.canonicalFile }.getOrNull()
                ?: return@forEach
            // Skips entries whose canonical parent is not privateRoot, such as symlinks that lead
            // elsewhere.
            if (!canonical.isDirectory || canonical.parentFile != privateRoot) return@forEach
            deleted += deleteStaleDocumentFiles(retainedPaths, expiredBefore, canonical)
            // A session directory left empty, or one that can't be listed, is removed after its
            // sweep.
            if (canonical.list().isNullOrEmpty()) {
                runCatching { canonical.delete() }
            }
        }
    }
    if (documentDrafts.isDirectory && documentDrafts.toPath().startsWith(root.toPath())) {
        deleted += deleteStaleDocumentFiles(retainedPaths, expiredBefore, documentDrafts)
    }
    return deleted
}

private fun deleteStaleDocumentFiles(
    retainedPaths: Set<Path>,
    expiredBefore: Long,
    directory: File,
): Int {
    var deleted = 0
    directory.listFiles().orEmpty().forEach { file ->
        val canonical = runCatching { file.canonicalFile }.getOrNull() ?: return@forEach
        // Only regular files directly inside the directory qualify.
        if (!canonical.isFile || canonical.parentFile != directory) return@forEach
        val name = canonical.name
        // This prefix also matches stale "document-pending-" temporary files.
        if (!name.startsWith("document-") || canonical.toPath() in retainedPaths) return@forEach
        val lastModified = canonical.lastModified()
        // A timestamp of 0 or less is skipped; a file modified exactly at expiredBefore is
        // deleted.
        if (lastModified <= 0L || lastModified > expiredBefore) return@forEach
        val result = canonical.delete()
        // A file already gone when delete fails still counts as deleted.
        if (result || !canonical.exists()) deleted++
    }
    return deleted
}
