package com.fentatro.app.ui.chat

/** Public stream-pacer view of an assistant message. */
data class StreamingTextPacerSnapshot(
    val receivedText: String,
    val visibleText: String,
    val isDrained: Boolean,
)
