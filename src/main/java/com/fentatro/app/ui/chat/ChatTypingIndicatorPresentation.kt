package com.fentatro.app.ui.chat

/**
 * contentDescription is kept apart from text so accessibility wording can differ.
 */
internal data class ChatTypingIndicatorPresentation(
    val text: String,
    val contentDescription: String,
    val activity: ChatHeaderActivity,
)
