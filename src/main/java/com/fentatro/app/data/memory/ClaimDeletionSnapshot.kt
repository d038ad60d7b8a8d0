/*
 * Claims pending file deletions for the given accounts. It keeps one entry per account and file,
 * orders them oldest first, and marks each one as requested through a compare-and-set on the
 * pending deletion store.
 */
package com.fentatro.app.data.memory

internal class ClaimDeletionSnapshot(
    private val entries: Collection<PendingMemoryFileDeletion>,
    private val accountHashes: Set<String>,
    private val includeLiveEntries: Boolean,
    private val repository: MemoryRepository,
) {
    operator fun invoke(): List<PendingMemoryFileDeletion> =
        entries
            .asSequence()
            .filter { it.accountHash in accountHashes }
            .distinctBy { it.accountHash to it.fileId }
            .sortedBy(PendingMemoryFileDeletion::createdAtMillis)
            .mapNotNull { deletion ->
                if (!includeLiveEntries && !deletion.deletionRequested) {
                    return@mapNotNull null
                }
                // An entry is returned only if the store still held exactly this entry. A
                // concurrent change makes the swap fail and drops the entry.
                deletion.copy(deletionRequested = true).takeIf {
                    repository.pendingDeletionStore.compareAndSet(deletion, it)
                }
            }.toList()
}
