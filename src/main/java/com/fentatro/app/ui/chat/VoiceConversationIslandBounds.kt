package com.fentatro.app.ui.chat

/** Density-neutral placement of the voice conversation island. */
data class VoiceConversationIslandBounds(
    val leftDp: Float,
    val topDp: Float,
    val widthDp: Float,
    val heightDp: Float,
)
