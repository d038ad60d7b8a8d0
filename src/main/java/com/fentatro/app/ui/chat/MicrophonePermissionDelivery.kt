/*
 * Three internal outcomes: start now, defer until resume, or denied.
 */
package com.fentatro.app.ui.chat

internal enum class MicrophonePermissionDelivery {
    StartNow,
    DeferUntilResume,
    Denied
}
