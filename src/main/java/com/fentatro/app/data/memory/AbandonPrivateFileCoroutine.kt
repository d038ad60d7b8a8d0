package com.fentatro.app.data.memory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Abandons the leased restore of file id: clears the restore entry only while its file and lease
 * still match, then hands the file to the deletion store.
 */
internal class AbandonPrivateFileCoroutine(
    private val accountHashHint: String?,
    private val repository: MemoryRepository,
    private val restoreOwnerFileId: String?,
    private val id: String,
    private val expectedLeaseId: String,
    private val retainedLocalUris: List<String>,
) {
    suspend operator fun invoke(): Boolean {
        // Hash comes from the hint, then the hashed current account key, then whichever store
        // already lists this file; with none, nothing can match, so return false.
        val accountHash = accountHashHint?.takeIf(String::isNotBlank)
            ?: repository.tokenStore.currentAccountKey()
            ?.takeIf(String::isNotBlank)
            ?.let(::memoryFileAccountHash)
            ?: withContext(Dispatchers.IO) {
                repository.pendingDeletionStore.findByFileId(id)?.accountHash
                    ?: repository.pendingRestoreStore.findByFileId(id)?.accountHash
            }
            ?: return false
        // Carries the deletion chosen inside the nested store lambdas out to the cleanup below; it
        // stays null when nothing was abandoned.
        val deletionRef = Ref.ObjectRef<PendingMemoryFileDeletion>()
        // With a blank owner, any restore entry with this file and lease qualifies; otherwise
        // ownerFileId must match too.
        val committed =
            if (restoreOwnerFileId.isNullOrBlank()) {
                withContext(Dispatchers.IO) {
                    repository.pendingRestoreStore.mutate(accountHash) { current ->
                        if (current == null || current.fileId != id || current.leaseId != expectedLeaseId) {
                            // Another file or lease: keep the restore entry, leave deletionRef
                            // null, so invoke returns false.
                            return@mutate current
                        }
                        repository.pendingDeletionStore.mutate(accountHash) { pending ->
                            if (retainedLocalUris.isEmpty()) {
                                // A deletionRequested entry has already been claimed, so leave it;
                                // only an unclaimed entry for this file is removed and passed to
                                // cleanup.
                                if (pending?.fileId != current.fileId || pending.deletionRequested) {
                                    pending
                                } else {
                                    deletionRef.element = pending
                                    null
                                }
                            } else {
                                val base =
                                    pending
                                        ?.takeIf { it.fileId == current.fileId }
                                        ?.localUris
                                        .orEmpty()
                                // Keeps only URIs still retained, e.g. base [a, c] with retained
                                // [a, b] stores [a]; deletionRequested stays false, so the entry
                                // is unclaimed.
                                val filtered =
                                    PendingMemoryFileDeletion(
                                        accountHash = accountHash,
                                        fileId = current.fileId,
                                        ownerFileId = current.ownerFileId,
                                        localUris = base.filter { it in retainedLocalUris },
                                        deletionRequested = false,
                                        createdAtMillis = pending?.createdAtMillis ?: current.createdAtMillis,
                                    )
                                deletionRef.element = if (pending == null || pending.fileId != current.fileId) {
                                    filtered
                                } else {
                                    pending.copy(
                                        localUris = pending.localUris.filterNot(base::contains),
                                    )
                                }
                                filtered
                            }
                        }
                        // Null drops the restore entry once the lease is abandoned.
                        null
                    }
                }
            } else {
                withContext(Dispatchers.IO) {
                    // Same steps as the branch above, gated additionally on restoreOwnerFileId.
                    repository.pendingRestoreStore.mutate(accountHash) { current ->
                        if (current == null ||
                            current.ownerFileId != restoreOwnerFileId ||
                            current.fileId != id ||
                            current.leaseId != expectedLeaseId
                        ) {
                            return@mutate current
                        }
                        repository.pendingDeletionStore.mutate(accountHash) { pending ->
                            if (retainedLocalUris.isEmpty()) {
                                if (pending?.fileId != current.fileId || pending.deletionRequested) {
                                    pending
                                } else {
                                    deletionRef.element = pending
                                    null
                                }
                            } else {
                                val base =
                                    pending
                                        ?.takeIf { it.fileId == current.fileId }
                                        ?.localUris
                                        .orEmpty()
                                val filtered =
                                    PendingMemoryFileDeletion(
                                        accountHash = accountHash,
                                        fileId = current.fileId,
                                        ownerFileId = current.ownerFileId,
                                        localUris = base.filter { it in retainedLocalUris },
                                        deletionRequested = false,
                                        createdAtMillis = pending?.createdAtMillis ?: current.createdAtMillis,
                                    )
                                deletionRef.element = if (pending == null || pending.fileId != current.fileId) {
                                    filtered
                                } else {
                                    pending.copy(
                                        localUris = pending.localUris.filterNot(base::contains),
                                    )
                                }
                                filtered
                            }
                        }
                        null
                    }
                }
            }
        // Null here means the restore didn't match or the deletion was already claimed.
        val deletion = deletionRef.element ?: return false
        withContext(Dispatchers.IO) {
            // Local files go only after both store updates; then the delete loop is scheduled.
            repository.deleteSafePrivateLocalCopies(deletion.localUris)
        }
        repository.scheduleDeleteLoop(MemoryFileIdentity(deletion.accountHash, deletion.fileId))
        return committed && deletionRef.element != null
    }
}
