/*
 * Flags the pending deletion for this id and account hash as requested inside the store's update,
 * narrowing its local URIs with privateCleanupUrisAfterReplacement against the retained ones. The
 * flagged entry is also put in requested so the caller can read it after run.
 */
package com.fentatro.app.data.memory

import kotlin.jvm.internal.Ref

internal class AbandonReplacementUpdate(
    private val repository: MemoryRepository,
    private val id: String,
    private val accountHash: String,
    private val expectedLeaseId: String?,
    private val retainedLocalUris: List<String>,
    private val requested: Ref.ObjectRef<PendingMemoryFileDeletion?>,
) {
    suspend fun run(): Boolean {
        val store = repository.pendingDeletionStore
        return store.update(id, accountHash) { entry ->
            val currentEntry = entry ?: return@update null
            // Leave entries alone whose lease no longer matches the expected one.
            if (expectedLeaseId != null && currentEntry.leaseId != expectedLeaseId) {
                return@update null
            }
            currentEntry.copy(
                localUris = currentEntry.localUris.privateCleanupUrisAfterReplacement(retainedLocalUris),
                deletionRequested = true,
            ).also { requested.element = it }
        }
    }
}
