/*
 * Saves the queued draft, pointed at its local document copy, but only inside tokenStore's block
 * for a session that matches the one the upload started under. The guard handed to the store
 * accepts the current attempt. It also accepts a transfer the user has stopped, so stopping the
 * transfer does not block recording the local copy.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.PendingLocalChatDocumentSaveResult

internal suspend fun ChatViewModel.attachFileSaveTransfer(
    uploadSession: AuthSessionSnapshot,
    transferId: String?,
    attemptId: Long,
    queuedDraft: PendingLocalChatDocumentDraft,
    localDocumentUri: String,
    localDraft: PendingLocalChatDocumentDraft,
): PendingLocalChatDocumentSaveResult? =
    tokenStore.withMatchingActiveSession(
        expectedSession = uploadSession,
    ) {
        fun transferUserStopped(): Boolean {
            // A null transferId has no entry in the transfer list to look up, so it never counts
            // as stopped.
            val id = transferId ?: return false
            return _state.value.attachmentTransfers.firstOrNull { it.id == id }?.userStopped == true
        }
        fun transferCurrentOrStopped(): Boolean {
            return attachmentTransferIsCurrent(transferId, attemptId) || transferUserStopped()
        }
        pendingLocalChatDocumentStore.save(
            queuedDraft.copy(localUri = localDocumentUri),
        ) {
            transferCurrentOrStopped()
        }
    }
