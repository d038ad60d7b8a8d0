/*
 * Tries up to five times to remove a pending generation from its durable queue, and logs an error
 * if every try fails.
 */
package com.fentatro.app.ui.chat

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun ChatViewModel.cleanupGenerationRetries(jobId: String) {
    // Retries removal with a growing delay before giving up.
    repeat(5) { attempt ->
        delay((attempt + 1L) * 500L)
        if (removePendingGenerationPreference(jobId)) {
            return
        }
    }
    Log.e(
        "ChatViewModel",
        "Generation $jobId remains in durable queue after removal retries",
    )
}
