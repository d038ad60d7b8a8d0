/*
 * Completes a durable recovery by saving the completed message only when it differs from the
 * existing assistant message, then removing the checkpoint and its document. A failed save returns
 * false and leaves the checkpoint in place.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.domain.models.ChatMessage

private suspend fun restoreDurableRecovery(
    existingAssistant: ChatMessage,
    completed: ChatMessage,
    viewModel: ChatViewModel,
    expectedSession: AuthSessionSnapshot,
    checkpoint: PendingChatRecoveryCheckpoint,
): Boolean {
    val changed = existingAssistant != completed
    val saved = if (changed) viewModel.repository.saveMessage(completed, expectedSession) else true
    if (!saved) return false
    viewModel.removeRecoveryCheckpointAndCleanupDocument(checkpoint.assistantMessageId)
    return true
}
