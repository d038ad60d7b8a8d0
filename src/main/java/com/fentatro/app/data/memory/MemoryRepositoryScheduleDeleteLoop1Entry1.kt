/*
 * Suspend lookup that ignores its scope and returns whatever nullable entry the repository's
 * pending deletion store finds for this identity's file ID and account hash.
 */
package com.fentatro.app.data.memory

import kotlinx.coroutines.CoroutineScope

internal class MemoryRepositoryScheduleDeleteLoop1Entry1(private val repository: MemoryRepository, private val identity: MemoryFileIdentity) : suspend (CoroutineScope) -> PendingMemoryFileDeletion? {
    override suspend fun invoke(scope: CoroutineScope): PendingMemoryFileDeletion? = repository.pendingDeletionStore.find(identity.fileId, identity.accountHash)
}
