/*
 * Four causes a platform teardown can be given, including a stuck watchdog.
 */
package com.fentatro.app.ui.chat

internal enum class VoicePlatformTeardownReason {
    TerminalCallback,
    ExplicitAbort,
    Replacement,
    StuckWatchdog,
}
