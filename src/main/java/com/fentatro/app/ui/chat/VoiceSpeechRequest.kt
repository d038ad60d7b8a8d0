/*
 * Bundles one speech request: a token, text chunks, an on-device requirement and an optional voice
 * name.
 */
package com.fentatro.app.ui.chat

internal data class VoiceSpeechRequest(
    val token: Long,
    val chunks: List<String>,
    val requireOnDevice: Boolean,
    val preferredVoiceName: String?
)
