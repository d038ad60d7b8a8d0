/*
 * Bundles island visibility, status text, visual mode and base motion intensity.
 */
package com.fentatro.app.ui.chat

internal data class VoiceConversationIslandPresentation(
    val visible: Boolean,
    val status: String,
    val visualMode: VoiceIslandVisualMode,
    val motionIntensity: Float,
)
