/*
 * Immutable record of one chat attachment upload: its stage, optional percent, error and retry
 * flags, a user-stop flag and a queue position.
 */
package com.fentatro.app.ui.chat

data class ChatAttachmentTransfer(
    val id: String,
    val filename: String,
    val isImage: Boolean = false,
    val stage: ChatAttachmentTransferStage = ChatAttachmentTransferStage.Waiting,
    val progressPercent: Int? = null,
    val attachmentIdentityKey: String? = null,
    val errorMessage: String? = null,
    val retryAvailable: Boolean = false,
    val userStopped: Boolean = false,
    val queueOrder: Long = 0L,
)
