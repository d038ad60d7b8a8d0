/*
 * Deletes the local copies listed on each pending deletion, in collection order, through the
 * repository's private local copy deletion.
 */
package com.fentatro.app.data.memory

internal class DeletePendingLocalCopies(
    private val entries: Collection<PendingMemoryFileDeletion>,
    private val repository: MemoryRepository,
) {
    operator fun invoke() {
        entries.forEach { deletion ->
            repository.deleteSafePrivateLocalCopies(deletion.localUris)
        }
    }
}
