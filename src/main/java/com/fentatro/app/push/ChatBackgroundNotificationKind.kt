/*
 * Distinguishes the four kinds of chat background notification.
 */
package com.fentatro.app.push

enum class ChatBackgroundNotificationKind {
    Reply,
    Attachment,
    Image,
    Video,
}
