package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentSendEnvelope
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.domain.models.ChatMessage
import kotlin.jvm.internal.Ref

/**
 * Returns true only when the save returns true; a null result from withMatchingActiveSession
 * counts as false.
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
    assistantChatFeatureInputKind: Ref.ObjectRef<String>,
    recoverySendEnvelope: PendingChatAttachmentSendEnvelope?,
    storedRecoveryAttachment: StoredChatAttachment?,
    storedRecoveryAttachments: List<StoredChatAttachment>,
    attachmentRecoveryEnvelope: PendingChatAttachmentSendEnvelope?,
): Boolean = tokenStore.withMatchingActiveSession(requestSession) {
    try {
        // The feature kind, compared case-insensitively, picks where the input-kind value goes:
        // "media" sets mediaAttachmentId, "reference_save" sets saveGenerationId, and any other
        // kind leaves both null.
        recoveryCheckpointStore.saveForAccount(
            sendSessionSnapshot = requestSession,
            checkpoint = PendingChatRecoveryCheckpoint(
                accountHash = recoveryAccountHash,
                responseSessionId = serverSession,
                visibleSessionId = currentSession,
                userMessageId = user.id,
                assistantMessageId = assistantId,
                requestMessage = user.displayMessageText(fallback = displayText),
                assistantContent = "",
                createdAtMillis = now,
                updatedAtMillis = now,
                mediaAttachmentId = if (
                    assistantChatFeatureKind.element.equals("media", ignoreCase = true)
                ) assistantChatFeatureInputKind.element else null,
                saveGenerationId = if (assistantChatFeatureKind.element.equals("reference_save", ignoreCase = true)) {
                    assistantChatFeatureInputKind.element
                } else {
                    null
                },
                sendPayloadKey = recoverySendEnvelope?.payloadKey,
                storedFileIds = (listOfNotNull(storedRecoveryAttachment?.id) + storedRecoveryAttachments.map { it.id })
                    .filter { it.isNotBlank() },
                sendJobId = attachmentRecoveryEnvelope?.storageKey
                    ?.takeIf {
                        // sendJobId is kept only while a pending send job is still stored under
                        // that key; otherwise it is null.
                        pendingChatAttachmentSendStore.load(
                            sendSessionSnapshot = requestSession,
                            jobId = it,
                        ) != null
                    },
                sendStatus = if (recoverySendEnvelope == null) {
                    // No send envelope means the request is still initiating; with one, it counts
                    // as sent.
                    PendingChatRecoveryCheckpoint.SEND_STATUS_INITIATING
                } else {
                    PendingChatRecoveryCheckpoint.SEND_STATUS_SENT
                },
                sendStatusUpdatedAtMillis = now,
            ),
        )
    } catch (exception: Exception) {
        // Once a send envelope exists, a save failure is rethrown; before that, the failure is
        // only reported as false.
        if (recoverySendEnvelope != null) throw exception
        false
    }
} == true
