/*
 * Holds a nullable pending request and a nullable result together.
 */
package com.fentatro.app.ui.chat

internal data class MicrophonePermissionResultTransition(
    val pendingRequest: MicrophonePermissionRequest?,
    val result: MicrophonePermissionResult?
)
