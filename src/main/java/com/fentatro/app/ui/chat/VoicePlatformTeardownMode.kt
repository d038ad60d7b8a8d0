/*
 * Two teardown styles: destroy only, or cancel and destroy.
 */
package com.fentatro.app.ui.chat

internal enum class VoicePlatformTeardownMode {
    DestroyOnly,
    CancelAndDestroy,
}
