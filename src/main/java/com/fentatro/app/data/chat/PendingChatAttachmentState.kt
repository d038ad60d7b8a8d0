package com.fentatro.app.data.chat

/**
 * Declaration order fixes ordinal and compareTo: Ready sorts before InFlight.
 */
internal enum class PendingChatAttachmentState {
    Ready,
    InFlight
}
