/*
 * Suspend step that asks the repository's pending deletion store to replace the staging entry with
 * the promoted one and returns the store's answer. A null staging entry makes checkNotNull throw
 * IllegalStateException. The promoted entry is read from its reference only when the step runs.
 */
package com.fentatro.app.data.memory

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class MemoryRepositoryUploadFileValueRemainsOwned1111(private val repository: MemoryRepository, private val startedStagingEntry: PendingMemoryFileDeletion?, private val promotedEntry: Ref.ObjectRef<PendingMemoryFileDeletion>) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = repository.pendingDeletionStore.replace(checkNotNull(startedStagingEntry), promotedEntry.element)
}
