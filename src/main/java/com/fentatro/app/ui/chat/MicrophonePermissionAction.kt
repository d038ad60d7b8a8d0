/*
 * Three internal choices for a microphone permission step: start, await the pending request, or
 * launch a request.
 */
package com.fentatro.app.ui.chat

internal enum class MicrophonePermissionAction {
    Start,
    AwaitPending,
    LaunchRequest
}
