/*
 * Holds one sent chat turn for later recovery: account hash, server and local session ids, user
 * and assistant message ids, timestamps, visible text, and optional feature kinds and attachments.
 */
package com.fentatro.app.data.chat

/**
 * Only the first nine fields are required; the rest default to null or empty, and outcome starts
 * at InFlight.
 */
data class PendingChatRecoveryCheckpoint(
    val accountHash: String,
    val serverSessionId: String,
    val localSessionId: String,
    val userMessageId: String,
    val assistantMessageId: String,
    val assistantCreatedAtMs: Long,
    val sentAtMs: Long,
    val visibleUserText: String,
    val savedAtMs: Long,
    val chatFeatureKind: String? = null,
    val chatFeatureInputKind: String? = null,
    val sendEnvelope: PendingChatAttachmentSendEnvelope? = null,
    val attachment: StoredChatAttachment? = null,
    val additionalAttachments: List<StoredChatAttachment> = emptyList(),
    val attachmentSendEnvelope: PendingChatAttachmentSendEnvelope? = null,
    val outcome: PendingChatRecoveryOutcome = PendingChatRecoveryOutcome.InFlight,
    val terminalReply: PendingChatRecoveryTerminalReply? = null,
    val terminalError: String? = null,
)
