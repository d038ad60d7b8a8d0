/*
 * Saves a pending local document draft with the locally extracted text attached, and lets the
 * store commit only while this transfer attempt is still current.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.PendingLocalChatDocumentSaveResult

internal suspend fun ChatViewModel.attachFileSaveDocument(
    persisted: PendingLocalChatDocumentDraft,
    localExtractedText: String?,
    transferId: String?,
    attemptId: Long,
): PendingLocalChatDocumentSaveResult? =
    pendingLocalChatDocumentStore.save(
        persisted.copy(extractedText = localExtractedText),
    ) {
        // The store calls this guard; it has no other way to see the transfer.
        attachmentTransferIsCurrent(transferId, attemptId)
    }
