package com.fentatro.app.ui.chat

internal enum class VoiceRecognitionStatus {
    Idle,
    Starting,
    Ready,
    Listening,
    Processing,
}
