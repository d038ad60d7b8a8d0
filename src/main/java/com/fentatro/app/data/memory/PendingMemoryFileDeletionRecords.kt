package com.fentatro.app.data.memory

import com.google.gson.Gson
import java.util.UUID

/** Preference key of one record; the account hash never contains a dot, so keys cannot collide. */
internal fun pendingMemoryFileDeletionStorageKey(fileId: String, accountHash: String): String =
    "pending.$accountHash.$fileId"

/**
 * The record with ids trimmed and blank or repeated local URIs dropped; null without a file id or
 * an account hash.
 */
internal fun normalizedRecord(entry: PendingMemoryFileDeletion): PendingMemoryFileDeletion? {
    val fileId = entry.fileId.trim()
    val accountHash = entry.accountHash.trim()
    if (fileId.isEmpty() || accountHash.isEmpty()) return null
    return entry.copy(
        fileId = fileId,
        accountHash = accountHash,
        localUris = entry.localUris.filter(String::isNotBlank).distinct(),
        createdAtMillis = entry.createdAtMillis.coerceAtLeast(0L),
        discoveredRemoteFileIds = entry.discoveredRemoteFileIds.filter(String::isNotBlank).distinct(),
    )
}

/** Reads one stored record; missing ids or unreadable JSON give null. */
internal fun decodePendingMemoryFileDeletion(gson: Gson, json: String?): PendingMemoryFileDeletion? {
    if (json.isNullOrBlank()) return null
    val stored = runCatching { gson.fromJson(json, StoredPendingMemoryFileDeletion::class.java) }.getOrNull() ?: return null
    return normalizedRecord(
        PendingMemoryFileDeletion(
            fileId = stored.fileId ?: return null,
            accountHash = stored.accountHash ?: return null,
            localUris = stored.localUris.orEmpty(),
            createdAtMillis = stored.createdAtMillis ?: 0L,
            deletionRequested = stored.deletionRequested ?: false,
            uploadStarted = stored.uploadStarted ?: false,
            uploadOperationId = stored.uploadOperationId,
            discoveredRemoteFileIds = stored.discoveredRemoteFileIds.orEmpty(),
            attachmentDraftUpload = stored.attachmentDraftUpload ?: false,
            leaseId = stored.leaseId?.takeIf(String::isNotBlank) ?: UUID.randomUUID().toString(),
        ),
    )
}

/** The records that belong to any of [accountHashes]. */
internal fun pendingMemoryFileDeletionsForAccounts(
    entries: Collection<PendingMemoryFileDeletion>,
    accountHashes: Set<String>,
): List<PendingMemoryFileDeletion> = entries.filter { it.accountHash in accountHashes }

/** The local URIs still to clean up once [retainedLocalUris] passed to a replacement. */
internal fun List<String>.privateCleanupUrisAfterReplacement(retainedLocalUris: Collection<String>): List<String> {
    val retained = retainedLocalUris.filterTo(HashSet(), String::isNotBlank)
    return filter { it.isNotBlank() && it !in retained }.distinct()
}

/**
 * Undoes a replacement: the predecessor takes the retained local URIs back, and the replacement
 * gives them up.
 */
internal fun PendingMemoryFileDeletion.rollbackPrivateFileReplacement(
    replacement: PendingMemoryFileDeletion,
    retainedLocalUris: Collection<String>,
): Pair<PendingMemoryFileDeletion, PendingMemoryFileDeletion> {
    val retained = retainedLocalUris.filter(String::isNotBlank)
    return copy(localUris = (localUris + retained).distinct()) to
        replacement.copy(localUris = replacement.localUris.privateCleanupUrisAfterReplacement(retained))
}
