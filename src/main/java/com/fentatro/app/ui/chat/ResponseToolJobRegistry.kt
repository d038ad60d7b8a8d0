/*
 * Tracks running tool-call jobs under one lock, keyed by tool call id and tagged with a response
 * id. Registering a job replaces and cancels any older job for that id. A job removes only its own
 * entry on completion, so a superseded job cannot drop its replacement.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.Job

internal class ResponseToolJobRegistry {
    private val lock = Any()
    private val jobs = LinkedHashMap<String, Entry>()

    fun replace(
        responseId: String,
        toolCallId: String,
        job: Job,
    ) {
        val previous =
            synchronized(lock) {
                jobs.put(toolCallId, Entry(responseId, job))
            }
        // Cancels outside the lock, and skips cancelling when the same job is registered again so
        // it does not cancel itself.
        if (previous?.job !== job) previous?.job?.cancel()
    }

    fun complete(
        toolCallId: String,
        job: Job,
    ) {
        synchronized(lock) {
            if (jobs[toolCallId]?.job === job) jobs.remove(toolCallId)
        }
    }

    /**
     * A null response id selects every entry; matching entries are removed inside the lock and
     * cancelled after it.
     */
    fun cancelResponse(responseId: String? = null) {
        val selected =
            synchronized(lock) {
                jobs
                    .filterValues { responseId == null || it.responseId == responseId }
                    .also { found -> found.keys.forEach(jobs::remove) }
                    .values
                    .map { it.job }
            }
        selected.forEach(Job::cancel)
    }

    fun isCurrent(
        responseId: String,
        toolCallId: String,
        job: Job,
    ): Boolean = synchronized(lock) {
        val current = jobs[toolCallId]
        current != null && current.responseId == responseId && current.job === job
    }

    internal fun contains(toolCallId: String): Boolean = synchronized(lock) { toolCallId in jobs }

    internal val size: Int
        get() = synchronized(lock) { jobs.size }

    private data class Entry(
        val responseId: String,
        val job: Job,
    )
}

/**
 * True only when the call is still registered, a send is in progress and the active response
 * matches.
 */
internal fun isResponseToolRequestActive(
    expectedResponseId: String,
    activeResponseId: String?,
    sending: Boolean,
    registered: Boolean,
): Boolean = registered && sending && activeResponseId == expectedResponseId
