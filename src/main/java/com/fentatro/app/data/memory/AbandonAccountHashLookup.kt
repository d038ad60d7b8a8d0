/*
 * Returns the account hash of the sole pending deletion matching id; null when none or several
 * match.
 */
package com.fentatro.app.data.memory

internal class AbandonAccountHashLookup(
    private val repository: MemoryRepository,
    private val id: String,
) {
    suspend fun lookUp(): String? =
        repository.pendingDeletionStore.all()
            .singleOrNull { it.fileId == id }
            ?.accountHash
}
