/*
 * Bundles a SpeechRecognizer with a backend and an on-device-creation-failed flag.
 */
package com.fentatro.app.ui.chat

import android.speech.SpeechRecognizer

internal data class CreatedPlatformRecognizer(
    val recognizer: SpeechRecognizer,
    val backend: VoicePlatformBackend,
    val onDeviceCreationFailed: Boolean
)
