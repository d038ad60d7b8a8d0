package com.fentatro.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs only the newest submitted validation.
 *
 * Cancelling the older in-flight validation only saves work: the generation
 * check is the correctness boundary, so an older request can never dispatch
 * after a newer one has been submitted.
 */
internal class LatestIntentValidationCoordinator(
    private val scope: CoroutineScope,
) {
    /**
     * Every submit and invalidate moves this forward. A request stays current only until the next
     * such call.
     */
    private var generation = 0L
    private var validationJob: Job? = null

    fun submit(
        validate: suspend () -> Boolean,
        dispatch: () -> Unit,
        reject: () -> Unit = {},
    ): Job = synchronized(this) {
        val requestGeneration = ++generation
        validationJob?.cancel()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val valid = validate()
            // Cancellation is cooperative. Re-check after the suspension so
            // a late older result cannot win over a newer request.
            if (!isCurrent(requestGeneration)) return@launch
            if (valid) dispatch() else reject()
        }
        validationJob = job
        job.invokeOnCompletion { clearCompleted(job) }
        // Publish the Job before allowing the coroutine body to run; a very
        // fast completion must see it when it clears itself from the slot.
        job.start()
        job
    }

    /** Drops every pending validation. */
    @Synchronized
    fun invalidate() {
        // Bumping the generation makes a running validation discard its result even if it ignores
        // cancellation.
        generation += 1
        validationJob?.cancel()
        validationJob = null
    }

    @Synchronized
    private fun isCurrent(requestGeneration: Long): Boolean =
        requestGeneration == generation

    @Synchronized
    private fun clearCompleted(job: Job) {
        // Compare by identity so an older job completing late cannot clear the slot now held by a
        // newer job.
        if (validationJob === job) validationJob = null
    }
}
