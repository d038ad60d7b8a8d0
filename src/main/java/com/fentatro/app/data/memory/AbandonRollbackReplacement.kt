/*
 * Hands the account hash, restoreOwnerFileId, id, lease id and retained URIs to the store's
 * rollbackReplacementAndRequestNewDeletion; a non-null result is put in requested and makes run
 * return true.
 */
package com.fentatro.app.data.memory

import kotlin.jvm.internal.Ref

internal class AbandonRollbackReplacement(
    private val repository: MemoryRepository,
    private val accountHash: String,
    private val restoreOwnerFileId: String,
    private val id: String,
    private val expectedLeaseId: String?,
    private val retainedLocalUris: List<String>,
    private val requested: Ref.ObjectRef<PendingMemoryFileDeletion?>,
) {
    suspend fun run(): Boolean {
        val store = repository.pendingDeletionStore
        // checkNotNull throws IllegalStateException if expectedLeaseId is null.
        val rollback = store.rollbackReplacementAndRequestNewDeletion(
            accountHash,
            restoreOwnerFileId,
            id,
            checkNotNull(expectedLeaseId),
            retainedLocalUris,
        )
        rollback?.let { requested.element = it }
        return rollback != null
    }
}
