/*
 * Saves a recovery checkpoint built from a committed send's ids, text, feature kinds, envelopes
 * and attachments, with no session-match guard, and returns the store's result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentSendEnvelope
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.domain.models.ChatMessage

/**
 * Only the list elements after the first are stored beside the single attachment, so three stored
 * attachments keep two.
 */
internal fun ChatViewModel.saveCommittedRecoveryCheckpoint(
    recoveryAccountHash: String,
    serverSession: String,
    currentSession: String,
    user: ChatMessage,
    assistantId: String,
    now: Long,
    displayText: String,
    assistantChatFeatureKind: String?,
    assistantChatFeatureInputKind: String?,
    recoverySendEnvelope: PendingChatAttachmentSendEnvelope,
    storedRecoveryAttachment: StoredChatAttachment?,
    storedRecoveryAttachments: List<StoredChatAttachment>,
    attachmentRecoveryEnvelope: PendingChatAttachmentSendEnvelope,
): Boolean {
    // The checkpoint takes now + 1, so now 1000 stores 1001, plus lastSendStartedAt and the clock
    // reading at save time.
    return pendingChatRecoveryStore.save(
        PendingChatRecoveryCheckpoint(
            recoveryAccountHash,
            serverSession,
            currentSession,
            user.id,
            assistantId,
            now + 1,
            lastSendStartedAt,
            displayText,
            System.currentTimeMillis(),
            assistantChatFeatureKind,
            assistantChatFeatureInputKind,
            recoverySendEnvelope,
            storedRecoveryAttachment,
            storedRecoveryAttachments.drop(1),
            attachmentRecoveryEnvelope,
        ),
    )
}
