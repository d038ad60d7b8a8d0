package com.fentatro.app.ui.chat

/** Presentation-ready map action item. */
internal data class ChatMapActionItemPresentation(
    val link: ChatActionLink,
    val title: String,
    val subtitle: String,
    val position: Int,
    val count: Int,
)
