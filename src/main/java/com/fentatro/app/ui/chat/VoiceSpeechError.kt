/*
 * Ten kinds of speech failure, covering empty text, setup, audio focus, network and synthesis.
 */
package com.fentatro.app.ui.chat

enum class VoiceSpeechError {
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
