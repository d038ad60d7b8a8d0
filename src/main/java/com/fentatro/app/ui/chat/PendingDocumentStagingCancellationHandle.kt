package com.fentatro.app.ui.chat

import java.util.concurrent.atomic.AtomicBoolean

class PendingDocumentStagingCancellationHandle(
    private val cancelAction: () -> Unit,
) {
    /**
     * Atomic so concurrent cancel() calls cannot both see false and each run cancelAction.
     */
    private val cancelled = AtomicBoolean(false)

    // Runs the cancel action at most once, even if called repeatedly or concurrently.
    fun cancel() {
        if (cancelled.compareAndSet(false, true)) {
            cancelAction()
        }
    }
}
