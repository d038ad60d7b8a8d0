/*
 * Marks a pending attachment as either Ready or InFlight, with no other states.
 */
package com.fentatro.app.data.chat

enum class PendingChatAttachmentState {
    Ready,
    InFlight
}
