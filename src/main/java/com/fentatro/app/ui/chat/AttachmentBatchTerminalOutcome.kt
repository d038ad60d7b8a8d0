/*
 * The three final outcomes an attachment batch can end in.
 */
package com.fentatro.app.ui.chat

enum class AttachmentBatchTerminalOutcome {
    Ready,
    Failed,
    Cancelled,
}
