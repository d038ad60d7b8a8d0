/*
 * Removes one job from the repository's tracked mutation jobs while holding its private mutation
 * mutex, so the removal is serialized with other lock holders.
 */
package com.fentatro.app.data.memory

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

internal class BeginTrackedAttachmentUploadMutationRemoval(
    private val repository: MemoryRepository,
    private val mutationJob: Job,
) {
    suspend operator fun invoke() {
        repository.privateMutationMutex.withLock {
            repository.privateMutationJobs.remove(mutationJob)
        }
    }
}
