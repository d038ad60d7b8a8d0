/*
 * Snapshot of lifecycle, ringer, interruption, stream volume and mute, microphone, and app audio
 * state, held as plain values.
 */
package com.fentatro.app.ui.chat

internal data class VoiceRecognitionCueEnvironment(
    val lifecycleResumed: Boolean,
    val ringerModeNormal: Boolean,
    val interruptionsAllowed: Boolean,
    val streamVolume: Int,
    val streamMuted: Boolean,
    val microphoneActive: Boolean,
    val appAudioBusy: Boolean,
)
