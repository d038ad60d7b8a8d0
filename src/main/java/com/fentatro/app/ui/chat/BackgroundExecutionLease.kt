/*
 * Tracks a time-limited lease: acquire calls onAcquire and starts a job in scope that, after
 * durationMs, calls onRelease then onExpired; release cancels that job, calling onRelease only if
 * it was held.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BackgroundExecutionLease(
    private val scope: CoroutineScope,
    private val durationMs: Long,
    private val onAcquire: () -> Unit = {},
    private val onRelease: () -> Unit = {},
    private val onExpired: () -> Unit
) {
    private var expirationJob: Job? = null

    fun isHeld(): Boolean = expirationJob?.isActive == true

    fun acquire() {
        if (isHeld()) {
            return
        }
        onAcquire()
        expirationJob = scope.launch {
            delay(durationMs)
            // Cleared before the callbacks so isHeld reports false inside them.
            expirationJob = null
            onRelease()
            onExpired()
        }
    }

    fun ensureAcquired() {
        if (isHeld()) {
            // Already held: repeats onAcquire without restarting the timer.
            onAcquire()
        } else {
            acquire()
        }
    }

    fun release() {
        val wasHeld = isHeld()
        expirationJob?.cancel()
        expirationJob = null
        if (wasHeld) {
            onRelease()
        }
    }
}
