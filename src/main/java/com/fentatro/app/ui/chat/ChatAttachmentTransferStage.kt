/*
 * Lifecycle stages of a chat attachment transfer, from queued to failed.
 */
package com.fentatro.app.ui.chat

enum class ChatAttachmentTransferStage {
    Waiting,
    Uploading,
    Processing,
    Ready,
    Error,
}
