/*
 * Pairs whether a voice run is active with whether the microphone is active.
 */
package com.fentatro.app.ui.chat

internal data class VoiceInputRecognitionActivity(
    val runActive: Boolean,
    val microphoneActive: Boolean,
)
