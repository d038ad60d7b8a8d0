package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingChatAttachmentSendEnvelope
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.domain.models.ChatMessage
import kotlin.jvm.internal.Ref

/**
 * Builds a recovery checkpoint from the send's state and saves it. The Refs are read when invoked.
 */
internal class SaveRecoveryCheckpoint(
    private val viewModel: ChatViewModel,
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
     * The assistant timestamp is one past now, for example 1001 for a now of 1000, while
     * savedAtMs is the wall clock at save time. Attachments are split: [a, b, c] stores a alone
     * and [b, c] as the rest, and an empty list stores null and an empty list. The same envelope
     * fills both envelope fields.
     */
    suspend operator fun invoke(): Boolean = viewModel.pendingChatRecoveryStore.save(
        PendingChatRecoveryCheckpoint(
            accountHash = recoveryAccountHash,
            serverSessionId = serverSession,
            localSessionId = currentSession,
            userMessageId = user.id,
            assistantMessageId = assistantId,
            assistantCreatedAtMs = now + 1L,
            sentAtMs = viewModel.lastSendStartedAt,
            visibleUserText = displayText,
            savedAtMs = System.currentTimeMillis(),
            chatFeatureKind = assistantChatFeatureKind.element,
            chatFeatureInputKind = assistantChatFeatureInputKind.element,
            attachmentSendEnvelope = recoverySendEnvelope,
            attachment = originalStoredAttachments.firstOrNull(),
            additionalAttachments = originalStoredAttachments.drop(1),
            sendEnvelope = recoverySendEnvelope,
        ),
    )
}
