/*
 * Actions that the chat header can show.
 */
package com.fentatro.app.ui.chat

internal enum class ChatHeaderAction {
    PrivacyChoice,
    Share,
    PrivateIndicator
}
