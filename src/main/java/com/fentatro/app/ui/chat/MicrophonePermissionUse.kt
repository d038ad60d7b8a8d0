/*
 * Two uses for the microphone permission: dictation or conversation.
 */
package com.fentatro.app.ui.chat

internal enum class MicrophonePermissionUse {
    Dictation,
    Conversation
}
