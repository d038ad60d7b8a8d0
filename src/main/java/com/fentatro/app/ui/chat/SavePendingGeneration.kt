/*
 * Persists a pending media generation through the view model's store and returns the store's
 * Boolean result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingMediaGeneration

internal suspend fun ChatViewModel.savePendingGeneration(
    pending: PendingMediaGeneration
): Boolean = pendingMediaGenerationStore.save(pending)
