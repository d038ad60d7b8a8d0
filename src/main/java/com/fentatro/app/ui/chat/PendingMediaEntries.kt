/*
 * Returns whatever pendingMediaGenerationStore.all() yields, with no filtering or mapping.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingMediaGeneration

internal suspend fun ChatViewModel.pendingMediaEntries(): List<PendingMediaGeneration> {
    return pendingMediaGenerationStore.all()
}
