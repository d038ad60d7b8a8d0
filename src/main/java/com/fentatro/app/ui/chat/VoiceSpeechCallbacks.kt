/*
 * Three listeners, each taking a Long first, and each a no-op by default.
 */
package com.fentatro.app.ui.chat

data class VoiceSpeechCallbacks(
    val onStatus: (Long, VoiceSpeechStatus) -> Unit = { _, _ -> },
    val onCompleted: (Long) -> Unit = {},
    val onError: (Long, VoiceSpeechError) -> Unit = { _, _ -> },
)
