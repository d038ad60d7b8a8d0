/*
 * Says whether listening should start after audio release, with an optional release token and an
 * optional listening generation.
 */
package com.fentatro.app.ui.chat

internal data class VoiceListeningAfterAudioReleaseResolution(
    val startListening: Boolean,
    val pendingReleaseToken: Long?,
    val listeningGeneration: Long?,
)
