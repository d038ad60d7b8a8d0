/*
 * Five decisions for an attachment processing run, adding rotation and timeout.
 */
package com.fentatro.app.ui.chat

enum class AttachmentProcessingRunDecision {
    Ready,
    Failed,
    Continue,
    Rotate,
    TimedOut,
}
