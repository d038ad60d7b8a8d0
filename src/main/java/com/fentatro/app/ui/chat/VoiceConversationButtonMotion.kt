/*
 * Flags for whether the voice button animates its idle sheen and its active wave.
 */
package com.fentatro.app.ui.chat

internal data class VoiceConversationButtonMotion(
    val animateIdleSheen: Boolean,
    val animateActiveWave: Boolean
)
