/*
 * Hands out increasing generation numbers under one lock: each claim or invalidate bumps the
 * counter, so only the latest claimer passes isCurrent, and promoteIfCurrent runs its action
 * atomically with that check.
 */
package com.fentatro.app.ui.fentatro

internal class BriefAudioDownloadOwnership {
    private val lock = Any()
    private var generation = 0L

    fun claim(): Long = synchronized(lock) {
        generation += 1
        generation
    }

    fun invalidate() {
        synchronized(lock) { generation += 1 }
    }

    fun isCurrent(requestGeneration: Long): Boolean = synchronized(lock) {
        generation == requestGeneration
    }

    fun <T> promoteIfCurrent(
        requestGeneration: Long,
        action: () -> T,
    ): T? = synchronized(lock) {
        if (generation == requestGeneration) action() else null
    }
}
