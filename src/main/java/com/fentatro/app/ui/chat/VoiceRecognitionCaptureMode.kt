package com.fentatro.app.ui.chat

internal enum class VoiceRecognitionCaptureMode {
    Conversation,
    OrdinaryDictation,
}
