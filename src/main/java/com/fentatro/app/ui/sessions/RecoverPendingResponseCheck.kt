/*
 * Clears a pending response: deletes its placeholder message if one is found, removes the
 * checkpoint, then fails its progress. Returns false as soon as a step reports failure.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.chat.failedRecoveryPlaceholderMessageId

private suspend fun SessionListViewModel.recoverPendingResponseCheck(
    checkpoint: PendingChatRecoveryCheckpoint,
    localMessages: List<ChatMessage>,
    expectedSession: AuthSessionSnapshot
): Boolean {
    val placeholderId = failedRecoveryPlaceholderMessageId(checkpoint, localMessages)
    // A null id means there is no placeholder, so deletion is skipped.
    if (placeholderId != null &&
        !repository.deleteLocalMessages(listOf(placeholderId), expectedSession)
    ) {
        return false
    }
    if (!removePendingResponseCheckpoint(checkpoint)) return false
    failPendingResponseProgress(checkpoint)
    return true
}
