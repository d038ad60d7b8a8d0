/*
 * Removes a deleted session's local traces: the session itself, then each recovery checkpoint with
 * its cached document and response progress, then the checkpoints' messages, and finally progress
 * under each given account hash. Failed steps throw IllegalStateException through error().
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.ui.chat.deleteCachedChatDocument

private suspend fun SessionListViewModel.removeRecoveryCheckpoints(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    sessionId: String,
    expectedSession: AuthSessionSnapshot,
    accountHashes: Set<String>,
) {
    repository.deleteSessionLocally(
        id = sessionId,
        expectedSession = expectedSession,
    )
    checkpoints.forEach { checkpoint ->
        if (!removePendingResponseCheckpoint(checkpoint)) {
            error("Unable to remove deleted chat recovery checkpoint")
        }
        // Image attachments and checkpoints without an attachment yield a null URI here.
        val documentUri = checkpoint.attachment
            ?.takeUnless { it.isImage }
            ?.localDocumentUri
        // Keep the cached document while another active checkpoint still references it.
        if (pendingChatRecoveryStore.active().none { remaining ->
                remaining.attachment?.localDocumentUri == documentUri
            }
        ) {
            deleteCachedChatDocument(context, documentUri)
        }
        // Progress is cleared under both the local and the server session id, each in the
        // checkpoint's own account.
        responseProgressStore.clearSession(
            sessionId = checkpoint.localSessionId,
            accountHash = checkpoint.accountHash,
        )
        responseProgressStore.clearSession(
            sessionId = checkpoint.serverSessionId,
            accountHash = checkpoint.accountHash,
        )
    }
    // Each checkpoint contributes two ids, its user message and its assistant message.
    val deleted = repository.deleteLocalMessages(
        messageIds = checkpoints.flatMap { listOf(it.userMessageId, it.assistantMessageId) },
        expectedSession = expectedSession,
    )
    if (!deleted) error("Account changed while removing deleted chat messages")
    accountHashes.forEach { hash ->
        responseProgressStore.clearSession(sessionId, hash)
    }
}
