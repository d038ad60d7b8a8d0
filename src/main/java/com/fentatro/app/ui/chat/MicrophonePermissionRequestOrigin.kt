/*
 * Two origin values that a microphone permission request can carry.
 */
package com.fentatro.app.ui.chat

internal enum class MicrophonePermissionRequestOrigin {
    SystemPrompt,
    GrantedAwaitingResume
}
