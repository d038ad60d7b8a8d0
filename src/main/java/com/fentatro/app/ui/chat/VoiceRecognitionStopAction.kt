/*
 * Two ways to stop: cancel pending work, or finalize the capture.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceRecognitionStopAction {
    CancelPending,
    FinalizeCapture,
}
