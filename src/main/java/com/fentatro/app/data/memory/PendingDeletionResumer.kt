/*
 * On each emission, whatever its value, passes every pending entry with deletionRequested set to
 * the repository's resume call, with false as the second argument.
 */
package com.fentatro.app.data.memory

import kotlinx.coroutines.flow.FlowCollector

internal class PendingDeletionResumer(
    private val repository: MemoryRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        repository.pendingDeletionStore.all()
            .filter { it.deletionRequested }
            .also { repository.resumePendingDeletesForActiveAccount(it, false) }
    }
}
