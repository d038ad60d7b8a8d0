/*
 * Voice activity callbacks with no-op defaults, so callers set only the events they handle.
 */
package com.fentatro.app.ui.chat

data class VoiceActivityCallbacks(
    val onLevel: (Float) -> Unit = {},
    val onVoiceDetected: (Long, VoiceActivityPcmPrefix) -> Unit = { _, _ -> },
    val onReleased: (Long) -> Unit = {},
    val onUnavailable: () -> Unit = {}
)
