package com.fentatro.app.data.memory

import com.fentatro.app.data.api.FileDto
import com.fentatro.app.data.api.MemoryFactDto
import com.fentatro.app.data.api.legacyEndpointFallbackAllowed
import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.domain.models.MemoryFact
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.concurrent.CancellationException

internal fun privateMemoryUploadMarker(isPrivate: Boolean): RequestBody? {
    return if (isPrivate) "true".toRequestBody("text/plain".toMediaTypeOrNull()) else null
}

internal fun pendingAttachmentCleanupLocalUris(
    ownedLocalUris: Collection<String>,
    retainedLocalUris: Collection<String>,
): List<String> {
    // Blank entries never protect anything.
    val retained = retainedLocalUris.filterTo(mutableSetOf()) { it.isNotBlank() }
    return ownedLocalUris
        .filter { it.isNotBlank() }
        .distinct()
        .filter { it !in retained }
}

internal fun pendingAttachmentDraftFilesToRetire(
    tracked: Collection<PendingMemoryFileDeletion>,
    protectedFiles: Collection<PendingMemoryFileOwnerHint>,
    equivalentAccountHashes: Set<String> = emptySet(),
): List<PendingMemoryFileDeletion> {
    val protectedOwnerFileIds = protectedFiles
        .mapTo(mutableSetOf()) { it.accountHash to it.fileId }
    val protectedAccountHashes = equivalentAccountHashes
        .filterTo(mutableSetOf()) { it.isNotBlank() }
    val protectedFileIdsForEquivalentAccounts = protectedFiles
        .filter { it.accountHash in protectedAccountHashes }
        .mapNotNullTo(mutableSetOf()) { protected ->
            protected.fileId.takeIf(String::isNotBlank)
        }
    // && binds tighter than ||. A tombstoned draft is always retired. Any other draft is kept if
    // its exact (account, file) pair is protected, or if its account is equivalent and a protected
    // entry has the same file id.
    return tracked.filter { deletion ->
        deletion.attachmentDraftUpload &&
            (deletion.deletionRequested ||
                (deletion.accountHash to deletion.fileId) !in protectedOwnerFileIds &&
                (deletion.accountHash !in protectedAccountHashes ||
                    deletion.fileId !in protectedFileIdsForEquivalentAccounts))
    }
}

internal fun pendingAttachmentDraftLeasesToRelease(
    tracked: Collection<PendingMemoryFileDeletion>,
    fileId: String,
    equivalentAccountHashes: Set<String>,
): List<PendingMemoryFileDeletion>? {
    if (fileId.isBlank()) return null
    val accountHashes = equivalentAccountHashes.filterTo(mutableSetOf()) { it.isNotBlank() }
    // With no usable account hash there is nothing to match, so this returns null.
    if (accountHashes.isEmpty()) return null
    val leases = tracked.filter { it.fileId == fileId && it.accountHash in accountHashes }
    // If no lease matches, this returns an empty list, because all() is true on empty input. It
    // returns null when any match is not a draft upload or already has a delete requested.
    return leases.takeIf { candidates ->
        candidates.all { it.attachmentDraftUpload && !it.deletionRequested }
    }
}

internal fun pendingAttachmentDraftLeasesForLogoutRelease(
    tracked: Collection<PendingMemoryFileDeletion>,
    fileId: String,
    equivalentAccountHashes: Set<String>,
): List<PendingMemoryFileDeletion> {
    // Unlike the normal release path, ineligible entries are skipped here instead of blocking the
    // release.
    if (fileId.isBlank()) return emptyList()
    val accountHashes = equivalentAccountHashes.filterTo(mutableSetOf()) { it.isNotBlank() }
    return tracked.filter {
        it.fileId == fileId &&
            it.accountHash in accountHashes &&
            it.attachmentDraftUpload &&
            !it.deletionRequested
    }
}

internal fun pendingAttachmentFileHasTombstone(
    tracked: Collection<PendingMemoryFileDeletion>,
    fileId: String,
    equivalentAccountHashes: Set<String>,
): Boolean {
    if (fileId.isBlank()) return false
    val accountHashes = equivalentAccountHashes.filterTo(mutableSetOf()) { it.isNotBlank() }
    return tracked.any { it.fileId == fileId && it.accountHash in accountHashes && it.deletionRequested }
}

internal fun pendingAttachmentLeaseAfterLogoutRelease(
    existing: PendingMemoryFileDeletion?,
): PendingMemoryFileDeletion? {
    return when {
        existing == null -> null
        // A requested delete is kept.
        existing.deletionRequested -> existing
        // Only attachment draft uploads are released.
        !existing.attachmentDraftUpload -> existing
        else -> null
    }
}

internal fun pendingAttachmentHttpFailureVisibility(
    statusCode: Int,
    routeFallbackAllowed: Boolean,
): PendingAttachmentVisibility {
    return when {
        // When the legacy route may be in use, a 404 or 410 may refer to the route rather than the
        // file, so it is not treated as Missing.
        routeFallbackAllowed -> PendingAttachmentVisibility.Indeterminate
        statusCode == 404 || statusCode == 410 -> PendingAttachmentVisibility.Missing
        else -> PendingAttachmentVisibility.Indeterminate
    }
}

internal fun pendingAttachmentVisibility(
    status: String?,
    responseFileId: String?,
    expectedFileId: String,
): PendingAttachmentVisibility {
    val expectedId = expectedFileId.trim()
    if (expectedId.isEmpty()) return PendingAttachmentVisibility.Missing

    val lifecycle = status?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    if (lifecycle in setOf("deleted", "missing", "not_found", "expired")) {
        return PendingAttachmentVisibility.Missing
    }

    val hasMatchingTextIdentity = responseFileId?.trim() == expectedId
    // Any other non-blank status counts as Visible even when the returned id differs.
    return if (hasMatchingTextIdentity || lifecycle != null) {
        PendingAttachmentVisibility.Visible
    } else {
        PendingAttachmentVisibility.Indeterminate
    }
}

internal fun memoryEndpointFallbackAllowed(error: HttpException): Boolean {
    val responseBody = error.response()?.errorBody()
    val preview = runCatching {
        // The body is read through peek() so it is not consumed. Any read failure gives an empty
        // preview.
        responseBody
            ?.source()
            ?.peek()
            ?.let { peek ->
                peek.request(MAX_MEMORY_ENDPOINT_ERROR_PEEK_BYTES)
                peek.readUtf8(
                    minOf(peek.buffer.size, MAX_MEMORY_ENDPOINT_ERROR_PEEK_BYTES),
                )
            }
    }.getOrNull().orEmpty()
    return legacyEndpointFallbackAllowed(
        code = error.code(),
        errorBodyPreview = preview,
        errorContentType = responseBody?.contentType()?.toString(),
    )
}

private const val MAX_MEMORY_ENDPOINT_ERROR_PEEK_BYTES = 16 * 1024L

private const val PRIVATE_UPLOAD_STAGING_PREFIX = "private-upload:"

internal fun privateUploadStagingFileId(operationId: String): String =
    PRIVATE_UPLOAD_STAGING_PREFIX + operationId

internal fun String.isPrivateUploadStagingFileId(): Boolean =
    startsWith(PRIVATE_UPLOAD_STAGING_PREFIX)

internal fun String.privateUploadOperationId(): String? =
    removePrefix(PRIVATE_UPLOAD_STAGING_PREFIX)
        .takeIf { isPrivateUploadStagingFileId() && it.isNotBlank() }

private fun privateUploadServerFilename(
    operationId: String,
    originalFilename: String,
    mimeType: String,
): String {
    // The extension must be 1 to 8 lowercase letters or digits. "photo.JPEG" gives "jpeg", while
    // "name" or "a.b-c" fall back to the MIME type and default to jpg.
    val declaredExtension = originalFilename
        .substringAfterLast('.', missingDelimiterValue = "")
        .lowercase()
        .takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
    val extension = declaredExtension ?: when (mimeType.lowercase()) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }
    // Private uploads get a generated name; the original name is not sent.
    return ".fentatro-private-$operationId.$extension"
}

internal fun trackedAttachmentServerFilename(
    operationId: String?,
    privateSession: Boolean,
    originalFilename: String,
    mimeType: String,
): String {
    // A blank operation id falls back to the sanitized original name, even in a private session.
    return if (privateSession && !operationId.isNullOrBlank()) {
        privateUploadServerFilename(operationId, originalFilename, mimeType)
    } else {
        originalFilename.sanitizedMultipartFilename()
    }
}

/**
 * The explicit codes must come before the 4xx range. Timeout, conflict, too-early and rate-limit
 * responses are retryable, so they are not definitive.
 */
internal fun HttpException.isDefinitiveUploadRejection(): Boolean = when (code()) {
    400, 413, 415, 422 -> true
    408, 409, 425, 429 -> false
    in 400..499 -> true
    else -> false
}

internal fun privateLocalFileInside(rawUri: String, allowedRoot: File): File? =
    runCatching {
        val uri = URI(rawUri)
        if (!"file".equals(uri.scheme, ignoreCase = true)) return@runCatching null
        // canonicalFile resolves ".." and symlinks first. Path.startsWith compares whole name
        // elements, so "/a/bc" is not inside "/a/b".
        val file = File(uri).canonicalFile
        val root = allowedRoot.canonicalFile
        if (!file.isFile || !file.toPath().startsWith(root.toPath())) null else file
    }.getOrNull()

/** Returns the private staging directory named by [rawUri], or null for non-staging locations. */
internal fun privateStagingDirectoryInside(rawUri: String, allowedRoot: File): File? =
    runCatching {
        val uri = URI(rawUri)
        if (!"file".equals(uri.scheme, ignoreCase = true)) return@runCatching null
        val directory = File(uri).canonicalFile
        val expectedRoot = File(allowedRoot.canonicalFile, "private_staging").canonicalFile
        // Only directories directly under private_staging match, never the staging root itself.
        if (!directory.isDirectory || directory.parentFile != expectedRoot) {
            null
        } else {
            directory
        }
    }.getOrNull()

/**
 * Deletes the file inside [allowedRoot] or the private staging directory named by [rawUri].
 * Other locations are left intact and count as done.
 */
internal fun deletePrivateLocalPath(rawUri: String, allowedRoot: File): Boolean {
    privateLocalFileInside(rawUri, allowedRoot)?.let { file ->
        val deleted = file.delete() || !file.exists()
        if (deleted) {
            val stagingRoot = File(allowedRoot.canonicalFile, "private_staging").canonicalFile
            var candidate = file.parentFile
            // This walks upward, removing empty parents. It stops at the staging root, at the
            // first non-empty directory or at a failed delete.
            while (candidate != null && candidate != stagingRoot &&
                candidate.toPath().startsWith(stagingRoot.toPath())) {
                val remaining = candidate.list()
                if (!remaining.isNullOrEmpty() || !candidate.delete()) break
                candidate = candidate.parentFile
            }
        }
        return deleted
    }

    // Locations outside the allowed areas are not touched and count as done.
    val directory = privateStagingDirectoryInside(rawUri, allowedRoot) ?: return true
    // A null listing means the directory could not be read, so the cleanup is reported as failed.
    val children = directory.listFiles() ?: return false
    // Only plain files directly inside the directory are deleted; anything else stops the cleanup.
    for (child in children) {
        val canonicalChild = runCatching { child.canonicalFile }.getOrNull() ?: return false
        if (!canonicalChild.isFile ||
            canonicalChild.parentFile != directory ||
            (!canonicalChild.delete() && canonicalChild.exists())
        ) {
            return false
        }
    }
    return (directory.delete() || !directory.exists())
}

/**
 * Like runCatching, but rethrows cancellation instead of wrapping it in a Result.
 */
private inline fun <T> cancellableResult(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        Result.failure(cause)
    }

/**
 * Resolves the file item after a status change.
 *
 * The response file wins; otherwise a known file with the same [id] is used. Without either,
 * a placeholder item is made when a status is given.
 */
fun resolvedMemoryFileStatus(
    id: String,
    status: String?,
    responseFile: FileItem?,
    knownFile: FileItem?,
    nowMillis: Long = System.currentTimeMillis(),
): FileItem? {
    val normalizedStatus = status?.trim()?.takeIf(String::isNotEmpty)
    return when {
        responseFile != null ->
            if (normalizedStatus == null || responseFile.status == normalizedStatus) {
                responseFile
            } else {
                responseFile.copy(status = normalizedStatus)
            }
        // A known file is used only if its id matches.
        knownFile != null && knownFile.id == id ->
            if (normalizedStatus == null) knownFile else knownFile.copy(status = normalizedStatus)
        // The placeholder is dated nowMillis and exists only when a status is given.
        normalizedStatus != null -> FileItem(
            id,
            "Файл $id",
            null,
            null,
            null,
            nowMillis,
            null,
            status = normalizedStatus,
        )
        else -> null
    }
}

internal fun MemoryFactDto.toDomain(): MemoryFact =
    MemoryFact(
        id = id,
        text = fact,
        category = category ?: "other",
        createdAt = createdAt?.toEpochMillis() ?: System.currentTimeMillis(),
        isActive = confirmed || status.equals("active", ignoreCase = true),
        canonical = canonical ?: fact,
        updatedAt = updatedAt?.toEpochMillis(),
        parentId = parentId,
        depth = depth,
        confidence = confidence,
        source = source,
        sourceId = sourceId,
        status = status,
    )

internal fun FileDto.toDomainFile(): FileItem =
    FileItem(
        id,
        filename,
        mimeType,
        sizeBytes,
        textContent,
        createdAt?.toEpochMillis() ?: System.currentTimeMillis(),
        null,
        status = "indexed",
    )

private fun String.toEpochMillis(): Long = runCatching {
    Instant.parse(this).toEpochMilli()
}.getOrElse {
    // This second try reads a space-separated timestamp without a zone as UTC. Anything still
    // unparseable becomes the current time.
    runCatching { Instant.parse(replace(' ', 'T') + "Z").toEpochMilli() }
        .getOrDefault(System.currentTimeMillis())
}

private fun String.sanitizedMultipartFilename(): String =
    replace("\"", "").replace("\r", "").replace("\n", "")
