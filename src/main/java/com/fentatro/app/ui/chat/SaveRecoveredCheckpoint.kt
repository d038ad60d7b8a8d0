/*
 * Saves a checkpoint rebuilt from recovered attachments, only while the request's session still
 * matches the active one, and reports whether that guarded save returned true.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentSendEnvelope
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.domain.models.ChatMessage

/**
 * The one send envelope fills both envelope slots of the checkpoint.
 */
internal suspend fun ChatViewModel.saveRecoveredCheckpoint(
    requestSession: AuthSessionSnapshot,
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
    recoveredStoredAttachments: List<StoredChatAttachment>,
): Boolean {
    // A guarded result other than true, null included, becomes false.
    return tokenStore.withMatchingActiveSession(requestSession) {
        // The first recovered attachment fills the single slot and the rest fill the list: [a, b,
        // c] gives a and [b, c], and an empty list gives null and an empty list.
        pendingChatRecoveryStore.save(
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
                recoveredStoredAttachments.firstOrNull(),
                recoveredStoredAttachments.drop(1),
                recoverySendEnvelope,
            ),
        )
    } == true
}
