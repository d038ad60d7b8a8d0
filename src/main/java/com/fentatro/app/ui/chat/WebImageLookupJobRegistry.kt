package com.fentatro.app.ui.chat

import kotlinx.coroutines.Job

/** Tracks one cover-image lookup job per message. */
internal class WebImageLookupJobRegistry {
    private val lock = Any()
    private val jobs = LinkedHashMap<String, Job>()

    /** Cancels any older work for the same message; repeated registration is idempotent. */
    fun replace(messageId: String, job: Job) {
        // put returns the previous job, which is cancelled outside the lock. Registering the same
        // job again leaves it running.
        synchronized(lock) { jobs.put(messageId, job) }
            ?.takeIf { it !== job }
            ?.cancel()
    }

    /**
     * Removes a finished job. The identity check guards against removing a newer replacement job.
     */
    fun complete(messageId: String, job: Job) {
        synchronized(lock) {
            if (jobs[messageId] === job) jobs.remove(messageId)
        }
    }

    /** Cancels one message lookup. */
    fun cancel(messageId: String) {
        synchronized(lock) { jobs.remove(messageId) }?.cancel()
    }

    /** Cancels every pending lookup. */
    fun cancelAll() {
        synchronized(lock) {
            // The jobs are copied and cleared under the lock, then cancelled after the lock is
            // released.
            val active = jobs.values.toList()
            jobs.clear()
            return@synchronized active
        }.forEach(Job::cancel)
    }

    /** Observation of ownership without exposing mutable registry state. */
    internal fun contains(messageId: String): Boolean = synchronized(lock) { jobs.containsKey(messageId) }

    /** Number of registered jobs. */
    internal val size: Int
        get() = synchronized(lock) { jobs.size }
}
