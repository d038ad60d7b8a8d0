/*
 * Immutable record of a pending chat attachment; only accountHash, route, attachment and
 * savedAtMillis are required, others default to empty, zero, null or Ready.
 */
package com.fentatro.app.data.chat

/**
 * Every property is a val, so changes are made through the generated copy().
 */
data class PendingChatAttachmentDraft(
    val accountHash: String,
    val route: PendingChatAttachmentRoute,
    val attachment: StoredChatAttachment,
    val additionalAttachments: List<StoredChatAttachment> = emptyList(),
    val processingFileIds: List<String> = emptyList(),
    val processingStartedAtMillisByFileId: Map<String, Long> = emptyMap(),
    val userStoppedProcessingFileIds: List<String> = emptyList(),
    val state: PendingChatAttachmentState = PendingChatAttachmentState.Ready,
    val sendEnvelope: PendingChatAttachmentSendEnvelope? = null,
    val mutationId: Long = 0,
    val savedAtMillis: Long,
)
