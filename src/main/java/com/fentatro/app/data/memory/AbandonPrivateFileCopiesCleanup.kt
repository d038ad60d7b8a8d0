/*
 * Passes the entry's local URIs to the repository's private-copy deletion and returns its Boolean
 * result.
 */
package com.fentatro.app.data.memory

internal class AbandonPrivateFileCopiesCleanup(
    private val repository: MemoryRepository,
    private val entry: PendingMemoryFileDeletion,
) {
    suspend fun cleanUp(): Boolean =
        repository.deleteSafePrivateLocalCopies(entry.localUris)
}
