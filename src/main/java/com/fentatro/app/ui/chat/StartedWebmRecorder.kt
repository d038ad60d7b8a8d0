/*
 * Bundles a started MediaRecorder with its audio source, output file and transport contract.
 */
package com.fentatro.app.ui.chat

import android.media.MediaRecorder
import java.io.File

internal data class StartedWebmRecorder(
    val recorder: MediaRecorder,
    val audioSource: Int,
    val file: File,
    val transport: VoiceWebmTransportContract,
)
