/*
 * Three outcomes for a speech failure: retry, fall back locally, or fail.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceSpeechFailureRecovery {
    Retry,
    LocalFallback,
    Fail,
}
