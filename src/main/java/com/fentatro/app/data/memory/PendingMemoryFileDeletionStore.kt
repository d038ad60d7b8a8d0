/*
 * Keeps pending memory-file deletion records in a private SharedPreferences file, one Gson-encoded
 * JSON string per key built from fileId and accountHash. Each public method is @Synchronized on
 * the singleton, so the read-check-write steps in update, compareAndSet, replace and the
 * replacement methods do not interleave with each other inside the process. Every write goes
 * through the local edit helper with commit = true, so callers get the synchronous write result. A
 * lease id ties a record to its current holder; the replacement methods reshape the local URI
 * lists of a predecessor and its new owner.
 */
package com.fentatro.app.data.memory

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PendingMemoryFileDeletionStore @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson,
) {
    private val preferences = context.getSharedPreferences("fentatro_pending_memory_file_deletions", Context.MODE_PRIVATE)

    /** Applies [action] in one editor; with [commit] the write is synchronous and its result returned. */
    private inline fun SharedPreferences.edit(commit: Boolean, action: SharedPreferences.Editor.() -> Unit): Boolean {
        val editor = edit()
        editor.action()
        // With commit = false the helper reports true at once, because apply() writes in the
        // background and returns no result; every caller in this class passes commit = true.
        return if (commit) editor.commit() else true.also { editor.apply() }
    }

    @Synchronized
    fun all(): List<PendingMemoryFileDeletion> {
        // Keys without ENTRY_PREFIX, non-string values and values that fail to decode are skipped;
        // when two entries decode to the same (accountHash, fileId), only the first in the map's
        // iteration order is kept.
        return preferences.all.asSequence()
            .filter { it.key.startsWith(ENTRY_PREFIX) }
            .mapNotNull { decode(it.value as? String) }
            .distinctBy { it.accountHash to it.fileId }
            .toList()
    }

    @Synchronized
    fun find(fileId: String, accountHash: String): PendingMemoryFileDeletion? {
        // Blank ids return null without reading storage.
        if (fileId.isBlank() || accountHash.isBlank()) return null
        // A decoded record counts only if its own ids match the requested pair; a value under this
        // key that names another owner is treated as absent.
        return decode(preferences.all[entryKey(fileId, accountHash)] as? String)
            ?.takeIf { it.fileId == fileId && it.accountHash == accountHash }
    }

    /** Returns the only owner holding the lease, or null when none or several match. */
    @Synchronized
    fun findByLease(accountHash: String, leaseId: String): PendingMemoryFileDeletion? {
        if (accountHash.isBlank() || leaseId.isBlank()) return null
        // Scans every decoded record, so two records with the same account and lease yield null
        // rather than picking one.
        return all().singleOrNull { pending ->
            pending.accountHash == accountHash && pending.leaseId == leaseId
        }
    }

    /** Request cleanup for the currently leased owner with durable local file ownership. */
    @Synchronized
    fun requestDeletionByLease(
        accountHash: String,
        leaseId: String,
        retainedLocalUris: List<String> = emptyList(),
    ): PendingMemoryFileDeletion? {
        val pending = findByLease(accountHash, leaseId) ?: return null
        val marked = pending.copy(
            deletionRequested = true,
            localUris = pending.localUris
                .privateCleanupUrisAfterReplacement(retainedLocalUris),
        )
        // Returns null both when no single lease owner exists and when the commit fails; the
        // returned copy has deletionRequested set and the reduced URI list.
        return if (put(marked)) marked else null
    }

    @Synchronized
    fun put(entry: PendingMemoryFileDeletion): Boolean {
        // The stored value is the normalized record, so it may differ from entry, and a record
        // that normalizedRecord rejects is never written.
        val normalized = normalizedRecord(entry) ?: return false
        return preferences.edit(commit = true) {
            putString(entryKey(normalized.fileId, normalized.accountHash), encode(normalized))
        }
    }

    /** Mutate one owner in a process-wide store critical section. */
    @Synchronized
    fun update(
        fileId: String,
        accountHash: String,
        transform: (PendingMemoryFileDeletion?) -> PendingMemoryFileDeletion?,
    ): Boolean {
        // transform receives null when nothing is stored; returning null deletes an existing
        // record, and returning null for a missing record is a successful no-op.
        if (fileId.isBlank() || accountHash.isBlank()) return false
        val current = find(fileId, accountHash)
        val next = transform(current)
        return when {
            next != null -> {
                // A result that names another owner is refused without writing, so a transform
                // cannot move a record to a different key.
                if (next.fileId != fileId || next.accountHash != accountHash) {
                    return false
                }
                put(next)
            }
            current != null -> preferences.edit(commit = true) {
                remove(entryKey(fileId, accountHash))
            }
            else -> true
        }
    }

    @Synchronized
    fun compareAndSet(expected: PendingMemoryFileDeletion, updated: PendingMemoryFileDeletion?): Boolean {
        // Compares with equals against the stored, already normalized record, so expected must
        // match that form exactly or nothing changes.
        if (find(expected.fileId, expected.accountHash) != expected) return false
        return if (updated == null) {
            preferences.edit(commit = true) { remove(entryKey(expected.fileId, expected.accountHash)) }
        } else if (updated.fileId != expected.fileId || updated.accountHash != expected.accountHash) {
            false
        } else {
            put(updated)
        }
    }

    /** Replace the expected owner with a replacement, without overwriting another stored owner. */
    @Synchronized
    fun replace(expected: PendingMemoryFileDeletion, replacement: PendingMemoryFileDeletion): Boolean {
        // The replacement is normalized before any check, so the key-change test below uses the
        // ids that will actually be stored.
        val replacementNormalized = normalizedRecord(replacement) ?: return false
        if (find(expected.fileId, expected.accountHash) != expected) return false
        if (
            replacementNormalized.fileId != expected.fileId ||
            replacementNormalized.accountHash != expected.accountHash
        ) {
            // Only when the key changes: an existing record under the replacement's key makes this
            // fail instead of overwriting that owner.
            if (find(replacementNormalized.fileId, replacementNormalized.accountHash) != null) return false
        }
        // Removal and write share one commit, so no state is persisted with both records or with
        // neither.
        return preferences.edit(commit = true) {
            remove(entryKey(expected.fileId, expected.accountHash))
            putString(
                entryKey(replacementNormalized.fileId, replacementNormalized.accountHash),
                encode(replacementNormalized),
            )
        }
    }

    /**
     * Moves the retained local URIs out of the predecessor's cleanup set, provided both owners exist,
     * neither has requested deletion, and the new owner still holds the expected lease and those URIs.
     */
    @Synchronized
    fun prepareReplacement(
        accountHash: String,
        previousFileId: String,
        newFileId: String,
        expectedNewLeaseId: String,
        retainedLocalUris: List<String>,
    ): Boolean {
        // Identical ids mean there is nothing to move; it succeeds without writing.
        if (previousFileId == newFileId) return true
        val previous = find(previousFileId, accountHash) ?: return false
        val newOwner = find(newFileId, accountHash) ?: return false
        if (newOwner.leaseId != expectedNewLeaseId || previous.deletionRequested || newOwner.deletionRequested) {
            return false
        }
        // Blanks and duplicates are dropped first, so retained ["a", "", "a"] checks and moves
        // only "a".
        val normalizedRetainedUris = retainedLocalUris.filter(String::isNotBlank).distinct()
        if (!newOwner.localUris.containsAll(normalizedRetainedUris)) return false
        val rolledBackPrevious = previous.copy(
            localUris = previous.localUris.privateCleanupUrisAfterReplacement(
                normalizedRetainedUris,
            ),
        )
        // Only the predecessor is rewritten; the new owner's record is left as stored.
        return preferences.edit(commit = true) {
            putString(
                entryKey(rolledBackPrevious.fileId, rolledBackPrevious.accountHash),
                encode(rolledBackPrevious),
            )
        }
    }

    /**
     * Atomically cancel a predecessor replacement and make the already-uploaded replacement cleanup-visible.
     */
    @Synchronized
    fun rollbackReplacementAndRequestNewDeletion(
        accountHash: String,
        previousFileId: String,
        newFileId: String,
        expectedNewLeaseId: String,
        retainedLocalUris: List<String>,
    ): PendingMemoryFileDeletion? {
        // Fails with null for identical ids, a missing new owner or a lease mismatch; a missing
        // predecessor is allowed and then only the new owner is written.
        if (previousFileId == newFileId) return null
        val newOwner = find(newFileId, accountHash) ?: return null
        if (newOwner.leaseId != expectedNewLeaseId) return null
        val previous = find(previousFileId, accountHash)
        val marked = newOwner.copy(
            deletionRequested = true,
            localUris = newOwner.localUris.privateCleanupUrisAfterReplacement(retainedLocalUris),
        )
        val committed = preferences.edit(commit = true) {
            putString(entryKey(marked.fileId, marked.accountHash), encode(marked))
            previous?.let {
                // Only the first component of the rollback result is stored, written in the same
                // commit as the marked new owner.
                val rolledBackPrevious = it.rollbackPrivateFileReplacement(
                    newOwner,
                    retainedLocalUris,
                ).component1()
                putString(
                    entryKey(rolledBackPrevious.fileId, rolledBackPrevious.accountHash),
                    encode(rolledBackPrevious),
                )
            }
        }
        // The marked record is returned only when the commit succeeded.
        return marked.takeIf { committed }
    }

    @Synchronized
    fun remove(fileId: String, accountHash: String): Boolean {
        if (fileId.isBlank() || accountHash.isBlank()) return false
        val key = entryKey(fileId, accountHash)
        // An absent key counts as already removed and needs no write.
        if (!preferences.contains(key)) return true
        return preferences.edit(commit = true) {
            remove(key)
        }
    }

    /**
     * Remove every input owner in one commit, only while each stored value still equals the expected one.
     */
    @Synchronized
    fun removeAllIfMatches(expected: Collection<PendingMemoryFileDeletion>): Boolean {
        val distinctExpected = expected.distinctBy { it.accountHash to it.fileId }
        // Duplicate owners in the input fail the whole call, for example two records for the same
        // file and account give sizes 2 and 1, so nothing is removed.
        if (distinctExpected.size != expected.size) return false
        if (distinctExpected.any { it.fileId.isBlank() || it.accountHash.isBlank() }) return false
        // Every owner is checked before any removal, so one changed or missing record leaves all
        // of them stored.
        if (distinctExpected.any { find(it.fileId, it.accountHash) != it }) return false
        // An empty input succeeds without a write.
        if (distinctExpected.isEmpty()) return true
        return preferences.edit(commit = true) {
            distinctExpected.forEach { entry ->
                remove(entryKey(entry.fileId, entry.accountHash))
            }
        }
    }

    /** Remove the stored owners that belong to the given accounts. */
    @Synchronized
    fun removeForAccountHashes(accountHashes: Set<String>): Boolean {
        val normalizedAccounts = accountHashes
            .filter(String::isNotBlank)
            .toSet()
        // Blank hashes are dropped; if none remain, it succeeds without reading records.
        if (normalizedAccounts.isEmpty()) return true
        // Owners come from all(), so entries that do not decode are not among those removed.
        val ownerKeys = pendingMemoryFileDeletionsForAccounts(all(), normalizedAccounts)
            .map { entryKey(it.fileId, it.accountHash) }
        if (ownerKeys.isEmpty()) return true
        return preferences.edit(commit = true) {
            ownerKeys.forEach(::remove)
        }
    }

    private fun decode(json: String?): PendingMemoryFileDeletion? {
        return decodePendingMemoryFileDeletion(gson, json)
    }

    /**
     * Only the fields copied into StoredPendingMemoryFileDeletion are persisted.
     */
    private fun encode(entry: PendingMemoryFileDeletion): String {
        return gson.toJson(
            StoredPendingMemoryFileDeletion(
                fileId = entry.fileId,
                accountHash = entry.accountHash,
                localUris = entry.localUris,
                createdAtMillis = entry.createdAtMillis,
                deletionRequested = entry.deletionRequested,
                uploadStarted = entry.uploadStarted,
                uploadOperationId = entry.uploadOperationId,
                discoveredRemoteFileIds = entry.discoveredRemoteFileIds,
                attachmentDraftUpload = entry.attachmentDraftUpload,
                leaseId = entry.leaseId,
            ),
        )
    }

    private fun entryKey(fileId: String, accountHash: String): String {
        return pendingMemoryFileDeletionStorageKey(fileId, accountHash)
    }

    private companion object {
        /**
         * Used only by all() to pick which stored keys are decoded.
         */
        const val ENTRY_PREFIX = "pending."
    }
}
