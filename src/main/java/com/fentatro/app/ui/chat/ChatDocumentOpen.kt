/*
 * Downloads chat attachments into a private cache directory and hands them to an external viewer
 * through a FileProvider content URI. openChatDocument checks the reference, runs
 * loadChatDocumentFile on the IO dispatcher, then builds and launches an ACTION_VIEW intent on the
 * main thread, mapping each failure to a ChatDocumentOpenResult. A cache entry is named by a hash
 * of the document identity plus an allowed extension, and is reused only when its size is within
 * the limit and its first bytes match that extension's signature. Each time the cache directory is
 * obtained it is pruned by age and count, and both downloading and seeding write to a uniquely
 * named temp file before renaming it onto the final entry.
 */
package com.fentatro.app.ui.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.fentatro.app.data.chat.chatDocumentDownloadUrls
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subdirectory of the app's cacheDir that holds every cached document and its temporary download
 * files.
 */
const val CHAT_DOCUMENT_CACHE_DIRECTORY = "chat_documents"

suspend fun openChatDocument(
    context: Context,
    rawFileId: String?,
    filename: String,
    rawSourceUrl: String? = null,
): ChatDocumentOpenResult {
    // An empty URL list means the id and source URL give nothing to download, so the call returns
    // before any dispatcher switch or file work.
    if (chatDocumentDownloadUrls(rawFileId, rawSourceUrl, "https://app.example/").isEmpty()) {
        return ChatDocumentOpenResult.Unavailable
    }

    val file = try {
        withContext(Dispatchers.IO) {
            loadChatDocumentFile(
                context = context.applicationContext,
                fileId = rawFileId,
                sourceUrl = rawSourceUrl,
                filename = filename,
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the broader catch below would
        // otherwise turn it into Unavailable.
        throw error
    } catch (_: Exception) {
        return ChatDocumentOpenResult.Unavailable
    }

    // startActivity runs on the main thread, and Main.immediate skips a re-dispatch when the
    // caller is already there.
    return withContext(Dispatchers.Main.immediate) {
        val uri = runCatching {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; runCatching turns that into Unavailable instead of a
            // crash.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        }.getOrNull() ?: return@withContext ChatDocumentOpenResult.Unavailable

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, chatDocumentMimeType(filename))
            // The same URI is also placed in clipData, so the read grant added below covers it as
            // well as the data URI.
            clipData = ClipData.newRawUri(filename, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (context !is Activity) {
                // Starting an activity from a non-Activity context, such as the application
                // context, requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        try {
            context.startActivity(intent)
            ChatDocumentOpenResult.Opened
        } catch (_: ActivityNotFoundException) {
            ChatDocumentOpenResult.NoViewer
        } catch (_: SecurityException) {
            ChatDocumentOpenResult.Unavailable
        } catch (_: IllegalArgumentException) {
            ChatDocumentOpenResult.Unavailable
        }
    }
}

internal fun loadChatDocumentFile(
    context: Context,
    fileId: String,
    filename: String,
): File {
    // Convenience overload for callers with only a file id; it caches under the same key as the
    // full overload when no source URL is given.
    return loadChatDocumentFile(
        context = context,
        fileId = fileId,
        sourceUrl = null,
        filename = filename,
    )
}

internal fun loadChatDocumentFile(
    context: Context,
    fileId: String?,
    sourceUrl: String?,
    filename: String,
): File {
    val remoteUrls = chatDocumentDownloadUrls(fileId, sourceUrl, "https://app.example/")
    if (remoteUrls.isEmpty()) throw IOException("Invalid document reference")

    // A normalized id is preferred as the cache key, so the entry name stays the same whatever URL
    // is used; without one, the first download URL becomes the key.
    val identity = normalizedChatDocumentFileId(fileId) ?: remoteUrls.first()
    val cacheDirectory = chatDocumentCacheDirectory(context)
    val destination = chatDocumentCacheTarget(cacheDirectory, identity, filename)
    if (
        destination.isFile &&
        destination.length() in 1..CHAT_DOCUMENT_OPEN_MAX_BYTES &&
        isValidCachedChatDocument(destination, filename)
    ) {
        // Touching a hit refreshes its modification time, which moves it to the front of the
        // newest-first ordering used by pruning.
        destination.setLastModified(System.currentTimeMillis())
        return destination
    }
    // Whatever sits at the target failed the checks above, for example a truncated file or a
    // directory, so it has to go before a new copy can take its place.
    if (destination.exists() && !destination.delete()) {
        throw IOException("Unable to replace invalid cached document")
    }

    var lastError: Exception? = null
    // URLs are tried in order, and the first one that yields a valid document ends the loop.
    for (remoteUrl in remoteUrls) {
        // A random UUID in each temp name keeps parallel or repeated attempts from writing into
        // the same partial file.
        val partial = File(
            cacheDirectory,
            ".${destination.name}-${UUID.randomUUID()}.tmp",
        )
        try {
            appOwnedMediaSource(context, requestAcceptHeader = chatDocumentMimeType(filename))
                .open(remoteUrl)
                .use { response ->
                    if (isChatDocumentErrorContentType(response.contentType)) {
                        throw IOException("Server returned an error page instead of a document")
                    }
                    // A missing length is allowed and only checked while streaming; an advertised
                    // 0 or anything above 26,214,400 bytes (25 MiB) is rejected before any byte is
                    // read.
                    response.contentLength?.let { advertisedLength ->
                        if (advertisedLength <= 0L || advertisedLength > CHAT_DOCUMENT_OPEN_MAX_BYTES) {
                            throw IOException("Document exceeds local open limit")
                        }
                    }
                    response.input.use { input ->
                        FileOutputStream(partial).use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var written = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                written += read
                                // The count is checked before writing, so the partial file never
                                // grows past the limit even when the server sends more than it
                                // advertised.
                                if (written > CHAT_DOCUMENT_OPEN_MAX_BYTES) {
                                    throw IOException("Document exceeds local open limit")
                                }
                                output.write(buffer, 0, read)
                            }
                            if (written == 0L) throw IOException("Document is empty")
                        }
                    }
                }
            if (!isValidCachedChatDocument(partial, filename)) {
                throw IOException("Server response is not a valid document")
            }
            // When rename fails, copying with overwrite still replaces the stale entry; the
            // finally block then removes the temp file in either case.
            if (!partial.renameTo(destination)) {
                partial.copyTo(destination, overwrite = true)
            }
            // A failed check throws IllegalStateException, which the generic catch records so the
            // next URL is tried.
            check(destination.isFile && destination.length() > 0L) {
                "Unable to cache document"
            }
            return destination
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            lastError = error
        } finally {
            partial.delete()
        }
    }
    // Reached only when every URL failed; the last recorded error is kept as the cause.
    throw IOException("Unable to download document", lastError)
}

/** Записывает уже полученные байты в тот же кэш, из которого открывает URL-путь. */
internal fun seedChatDocumentOpenCache(
    context: Context,
    fileId: String,
    filename: String,
    bytes: ByteArray,
) {
    // Empty or oversized payloads are skipped silently, matching the size range the loader accepts
    // from its cache.
    if (bytes.isEmpty() || bytes.size > CHAT_DOCUMENT_OPEN_MAX_BYTES) return
    val cacheDirectory = chatDocumentCacheDirectory(context)
    val destination = chatDocumentCacheTarget(cacheDirectory, fileId, filename)
    val partial = File(cacheDirectory, ".${destination.name}-${UUID.randomUUID()}.tmp")
    try {
        partial.outputStream().buffered().use { it.write(bytes) }
        // Bytes that fail the signature check for this filename are not cached; the finally block
        // still removes the temp file.
        if (!isValidCachedChatDocument(partial, filename)) return
        if (!partial.renameTo(destination)) {
            partial.copyTo(destination, overwrite = true)
        }
        destination.setLastModified(System.currentTimeMillis())
    } finally {
        partial.delete()
    }
}

private fun chatDocumentCacheDirectory(context: Context): File {
    val directory = File(context.cacheDir, CHAT_DOCUMENT_CACHE_DIRECTORY)

    directory.mkdirs()
    check(directory.isDirectory) { "Unable to create document cache" }
    // Pruning runs on every lookup, so the cache is trimmed whenever a document is opened or
    // seeded.
    pruneChatDocumentCache(directory)
    return directory
}

private fun chatDocumentCacheTarget(directory: File, fileId: String, filename: String): File {
    val extension = filename
        .substringAfterLast('.', "")
        .lowercase(Locale.ROOT)
    // Only listed extensions survive: "Report.PDF" becomes "pdf", while "archive.zip" or a name
    // without a dot becomes "bin".
    val safeExtension = extension.takeIf(CHAT_DOCUMENT_OPEN_EXTENSIONS::contains)
        ?: "bin"
    val digest = MessageDigest.getInstance("SHA-256").digest(fileId.toByteArray(Charsets.UTF_8))
    // The SHA-256 digest is written as lowercase hex and cut to its first 24 characters (12
    // bytes), so the name does not depend on the raw id's characters.
    val name = digest.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }.take(24)
    return File(directory, "$name.$safeExtension")
}

/**
 * Unknown or missing extensions fall back to application/octet-stream, which is also sent as the
 * Accept header when downloading.
 */
internal fun chatDocumentMimeType(filename: String): String =
    when (filename.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "pdf" -> "application/pdf"
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "ppt" -> "application/vnd.ms-powerpoint"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "txt" -> "text/plain"
        "csv" -> "text/csv"
        else -> "application/octet-stream"
    }

internal fun isChatDocumentErrorContentType(contentType: String?): Boolean {
    if (contentType == null) return false
    // Parameters are dropped before comparing, so "text/html; charset=utf-8" matches as text/html,
    // and a suffix such as "application/problem+json" also counts as an error page; a null type is
    // not treated as one.
    val mediaType = contentType.substringBefore(';').trim().lowercase(Locale.ROOT)
    return mediaType == "text/html" ||
        mediaType == "application/xhtml+xml" ||
        mediaType == "application/json" ||
        mediaType.endsWith("+json") ||
        mediaType == "application/xml" ||
        mediaType == "text/xml"
}

// Сверяем magic bytes в заголовке файла по расширению:
//  - doc/ppt/xls — composite file (D0 CF 11 E0 …) или RTF;
//  - pdf — "%PDF-" в любом месте заголовка;
//  - docx/pptx/xlsx — PK\x03\x04 (это ZIP);
//  - остальные расширения принимаются без проверки сигнатуры.
internal fun isValidCachedChatDocument(file: File, filename: String): Boolean {
    // Applies the same 1..25 MiB range as the cache-hit check, so an empty or oversized file is
    // never accepted.
    if (!file.isFile || file.length() !in 1..CHAT_DOCUMENT_OPEN_MAX_BYTES) return false
    val header = ByteArray(CHAT_DOCUMENT_VALIDATION_HEADER_BYTES)
    // A single read may return fewer than 1024 bytes; a read error maps to -1 and rejects the
    // file.
    val length = runCatching { file.inputStream().use { it.read(header) } }.getOrDefault(-1)
    if (length <= 0) return false
    // Only the bytes actually read are checked; for example, a 3-byte file named .docx is too
    // short for the 4-byte ZIP signature and fails.
    val bytes = header.copyOf(length)
    return when (filename.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "pdf" -> containsAscii(bytes, "%PDF-")
        "doc", "ppt", "xls" -> hasOleCompoundSignature(bytes) || hasRtfSignature(bytes)
        "docx", "pptx", "xlsx" -> hasZipSignature(bytes)
        else -> true
    }
}

private fun containsAscii(source: ByteArray, value: String): Boolean {
    val pattern = value.toByteArray(Charsets.US_ASCII)
    if (pattern.size > source.size) return false
    // Slides the pattern over every start offset; with a 1024-byte header and the 5-byte "%PDF-",
    // starts 0 to 1019 are tried.
    for (start in 0..source.size - pattern.size) {
        if (pattern.indices.all { source[start + it] == pattern[it] }) return true
    }
    return false
}

private fun hasZipSignature(bytes: ByteArray): Boolean =
    bytes.size >= 4 &&
        bytes[0] == 0x50.toByte() &&
        bytes[1] == 0x4b.toByte() &&
        bytes[2] == 0x03.toByte() &&
        bytes[3] == 0x04.toByte()

private fun hasOleCompoundSignature(bytes: ByteArray): Boolean {
    val signature = byteArrayOf(
        0xd0.toByte(), 0xcf.toByte(), 0x11.toByte(), 0xe0.toByte(),
        0xa1.toByte(), 0xb1.toByte(), 0x1a.toByte(), 0xe1.toByte(),
    )
    // All eight bytes must match at offset 0; shorter headers fail without indexing past their
    // end.
    return bytes.size >= signature.size && signature.indices.all { bytes[it] == signature[it] }
}

// RTF начинается с {\rtf (без учёта регистра); такой файл принимается как doc/ppt/xls.
private fun hasRtfSignature(bytes: ByteArray): Boolean =
    bytes.size >= 5 && String(bytes.copyOfRange(0, 5), Charsets.US_ASCII)
        .equals("{\\rtf", ignoreCase = true)

private fun pruneChatDocumentCache(directory: File) {
    val now = System.currentTimeMillis()
    // The first pass removes non-files and entries older than seven days (604,800,000 ms);
    // deleting a non-empty subdirectory does nothing.
    directory.listFiles().orEmpty()
        .filter { file -> !file.isFile || now - file.lastModified() > CHAT_DOCUMENT_CACHE_MAX_AGE_MS }
        .forEach(File::delete)

    // The second pass keeps the 24 most recently modified files and deletes the rest, including
    // temp files once they fall outside the newest 24.
    directory.listFiles().orEmpty()
        .filter(File::isFile)
        .sortedByDescending(File::lastModified)
        .drop(MAX_CHAT_DOCUMENT_CACHE_FILES)
        .forEach(File::delete)
}

/**
 * Extensions allowed to appear in cache file names; any other extension is stored as "bin".
 */
private val CHAT_DOCUMENT_OPEN_EXTENSIONS = setOf(
    "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv",
)
private const val CHAT_DOCUMENT_OPEN_MAX_BYTES = 25L * 1024 * 1024
private const val CHAT_DOCUMENT_CACHE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
private const val MAX_CHAT_DOCUMENT_CACHE_FILES = 24
// Сколько байт начала файла читается для проверки сигнатуры.
private const val CHAT_DOCUMENT_VALIDATION_HEADER_BYTES = 1024
