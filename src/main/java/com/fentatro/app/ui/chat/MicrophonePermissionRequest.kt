/*
 * Immutable record tying a generation number to a microphone use, an origin and a route.
 */
package com.fentatro.app.ui.chat

internal data class MicrophonePermissionRequest(
    val generation: Int,
    val use: MicrophonePermissionUse,
    val origin: MicrophonePermissionRequestOrigin,
    val route: MicrophonePermissionRoute
)
