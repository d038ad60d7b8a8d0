/*
 * Pairs transcription timing with whether speech was already detected for a run.
 */
package com.fentatro.app.ui.chat

internal data class VoiceRecognitionRunConfig(
    val timing: VoiceTranscriptionTiming,
    val speechAlreadyDetected: Boolean,
)
