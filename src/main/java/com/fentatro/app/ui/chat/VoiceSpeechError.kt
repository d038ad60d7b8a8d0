package com.fentatro.app.ui.chat

internal enum class VoiceSpeechError {
    EmptyText,
    InitializationFailed,
    LanguageUnavailable,
    OnDeviceVoiceUnavailable,
    AudioFocusDenied,
    AudioFocusLost,
    Network,
    NetworkTimeout,
    ServiceUnavailable,
    SynthesisFailed,
}
