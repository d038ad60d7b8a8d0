package com.fentatro.app.ui.chat

/** Presentation-ready group of map action items under an optional heading. */
internal data class ChatMapActionGroupPresentation(
    val heading: String?,
    val items: List<ChatMapActionItemPresentation>,
)
