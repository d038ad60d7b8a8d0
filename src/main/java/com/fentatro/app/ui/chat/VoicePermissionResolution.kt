/*
 * Values returned by VoicePermissionStartGate.onPermissionResult: nothing yet, start now, or
 * denied.
 */
package com.fentatro.app.ui.chat

internal enum class VoicePermissionResolution {
    None,
    Start,
    Denied,
}
