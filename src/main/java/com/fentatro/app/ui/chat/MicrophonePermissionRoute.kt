/*
 * Immutable route made of a nullable session ID and a private-mode flag.
 */
package com.fentatro.app.ui.chat

internal data class MicrophonePermissionRoute(
    val sessionId: String?,
    val privateMode: Boolean
)
