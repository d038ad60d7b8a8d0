/*
 * Marks whether a chat background notification reports success or failure.
 */
package com.fentatro.app.push

enum class ChatBackgroundNotificationOutcome {
    Success,
    Failure,
}
