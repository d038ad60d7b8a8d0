/*
 * Saves the stopped message, and only when that save succeeds, cleans up the paused generation
 * jobs and the stopped message's recovery checkpoint.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.domain.models.ChatMessage

@Suppress("LongParameterList")
internal suspend fun ChatViewModel.finishStopGenerating(
    stoppedMessage: ChatMessage?,
    expectedSession: AuthSessionSnapshot,
    expectedVisibleSessionId: String,
    pausedGenerationJobIds: List<String>,
    stoppedMessageId: String?,
) {
    // A null message returns here without any save or cleanup.
    val nextMessage = stoppedMessage ?: return
    if (saveMessageLocally(nextMessage, expectedSession, expectedVisibleSessionId)) {
        pausedGenerationJobIds.forEach { cleanupGeneration(it) }
        stoppedMessageId?.let { removeRecoveryCheckpointAndCleanupDocument(it) }
    }
}
