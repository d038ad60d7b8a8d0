/*
 * Returns startedAtMillis of the first stored pending generation whose jobId matches, else null.
 */
package com.fentatro.app.ui.chat

internal suspend fun ChatViewModel.durableStartedAt(
    jobId: String,
): Long? = pendingMediaGenerationStore.all().firstOrNull { generation ->
    generation.jobId == jobId
}?.startedAtMillis
