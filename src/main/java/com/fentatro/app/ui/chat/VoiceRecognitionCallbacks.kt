/*
 * Bundles recognition listeners for status, partial and final text, level, and errors. Every
 * handler defaults to a no-op, so callers set only those they need.
 */
package com.fentatro.app.ui.chat

data class VoiceRecognitionCallbacks(
    val onStatus: (VoiceRecognitionStatus) -> Unit = {},
    val onPartial: (String) -> Unit = {},
    val onFinal: (String) -> Unit = {},
    val onLevel: (Float) -> Unit = {},
    val onError: (VoiceRecognitionError, VoiceRecognitionErrorPolicy) -> Unit =
        { _, _ -> },
)
