/*
 * Groups integer output-format and encoder codes with a file extension, a MIME type and labels.
 */
package com.fentatro.app.ui.chat

internal data class VoiceWebmTransportContract(
    val outputFormat: Int,
    val audioEncoder: Int,
    val fileExtension: String,
    val mimeType: String,
    val containerLabel: String,
    val codecLabel: String
)
