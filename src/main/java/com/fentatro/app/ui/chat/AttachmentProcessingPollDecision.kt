/*
 * Four possible results of one poll of attachment processing, including deferral.
 */
package com.fentatro.app.ui.chat

enum class AttachmentProcessingPollDecision {
    Ready,

    Failed,

    Continue,

    Defer,
}
