/*
 * Persists a pending chat recovery checkpoint for a sent user message and its assistant message,
 * running the save only while the token store's active session matches requestSession.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentSendEnvelope
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.domain.models.ChatMessage
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are read when the checkpoint is built, so their current element values are
 * stored; the trailing == true turns a null or false outcome into false.
 */
internal suspend fun ChatViewModel.recoveryCheckpointCommitted(
    requestSession: AuthSessionSnapshot,
    recoveryAccountHash: String,
    serverSession: String,
    currentSession: String,
    user: ChatMessage,
    assistantId: String,
    now: Long,
    displayText: String,
    assistantChatFeatureKind: Ref.ObjectRef<String?>,
    assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
    recoverySendEnvelope: PendingChatAttachmentSendEnvelope?,
    storedRecoveryAttachment: StoredChatAttachment?,
    storedRecoveryAttachments: List<StoredChatAttachment>,
    attachmentRecoveryEnvelope: PendingChatAttachmentSendEnvelope?,
): Boolean = tokenStore.withMatchingActiveSession(requestSession) {
    try {
        // assistantCreatedAtMs and savedAtMs both take now, while sentAtMs takes lastSendStartedAt
        // from the view model.
        pendingChatRecoveryStore.save(
            PendingChatRecoveryCheckpoint(
                accountHash = recoveryAccountHash,
                serverSessionId = serverSession,
                localSessionId = currentSession,
                userMessageId = user.id,
                assistantMessageId = assistantId,
                assistantCreatedAtMs = now,
                sentAtMs = lastSendStartedAt,
                visibleUserText = displayText,
                savedAtMs = now,
                chatFeatureKind = assistantChatFeatureKind.element,
                chatFeatureInputKind = assistantChatFeatureInputKind.element,
                sendEnvelope = recoverySendEnvelope,
                attachment = storedRecoveryAttachment,
                additionalAttachments = storedRecoveryAttachments,
                attachmentSendEnvelope = attachmentRecoveryEnvelope,
            ),
        )
    } catch (exception: Exception) {
        // A save failure propagates when recoverySendEnvelope is present; otherwise it is
        // swallowed and reported as false.
        if (recoverySendEnvelope != null) throw exception
        false
    }
} == true
