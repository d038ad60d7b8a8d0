/*
 * Pairs a microphone use with whether permission was granted.
 */
package com.fentatro.app.ui.chat

internal data class MicrophonePermissionResult(
    val use: MicrophonePermissionUse,
    val permissionGranted: Boolean
)
