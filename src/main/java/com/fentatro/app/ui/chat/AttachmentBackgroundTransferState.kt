/*
 * Pairs an attachment transfer's stage with whether the user stopped it.
 */
package com.fentatro.app.ui.chat

data class AttachmentBackgroundTransferState(
    val stage: ChatAttachmentTransferStage,
    val userStopped: Boolean,
)
