/*
 * Saves a pending-chat recovery checkpoint only under the request's session. invoke passes all its
 * captured send state to SaveRecoveryCheckpoint and runs it inside
 * tokenStore.withMatchingActiveSession(requestSession). The feature-kind holders are
 * Ref.ObjectRef, so their current element is read when the checkpoint is built, not when this
 * object is created.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentSendEnvelope
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.domain.models.ChatMessage
import kotlin.jvm.internal.Ref

private class RecoveryCheckpointWithSession(
    private val viewModel: ChatViewModel,
    private val requestSession: AuthSessionSnapshot,
    private val recoveryAccountHash: String,
    private val serverSession: String,
    private val currentSession: String,
    private val user: ChatMessage,
    private val assistantId: String,
    private val now: Long,
    private val displayText: String,
    private val assistantChatFeatureKind: Ref.ObjectRef<String?>,
    private val assistantChatFeatureInputKind: Ref.ObjectRef<String?>,
    private val recoverySendEnvelope: PendingChatAttachmentSendEnvelope?,
    private val originalStoredAttachments: List<StoredChatAttachment>,
) {
    /**
     * Comparing with true turns both a false save and a null result from withMatchingActiveSession
     * into false, so callers always get a plain Boolean.
     */
    suspend operator fun invoke(): Boolean = viewModel.tokenStore.withMatchingActiveSession(requestSession) {
        SaveRecoveryCheckpoint(
            viewModel = viewModel,
            recoveryAccountHash = recoveryAccountHash,
            serverSession = serverSession,
            currentSession = currentSession,
            user = user,
            assistantId = assistantId,
            now = now,
            displayText = displayText,
            assistantChatFeatureKind = assistantChatFeatureKind,
            assistantChatFeatureInputKind = assistantChatFeatureInputKind,
            recoverySendEnvelope = recoverySendEnvelope,
            originalStoredAttachments = originalStoredAttachments,
        )()
    } == true
}
