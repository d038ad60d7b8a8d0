package com.fentatro.app.ui.chat

private data class VoiceRecognitionRunConfig(
    val timing: VoiceTranscriptionTiming,
    val speechAlreadyDetected: Boolean,
)
