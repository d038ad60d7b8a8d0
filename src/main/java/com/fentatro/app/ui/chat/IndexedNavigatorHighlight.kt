package com.fentatro.app.ui.chat

/**
 * A navigator highlight paired with its normalized text, pin state and position in the source list.
 */
internal data class IndexedNavigatorHighlight(
    val highlight: ConversationNavigatorHighlight,
    val normalizedText: String,
    val sourcePinned: Boolean,
    val sourceIndex: Int,
)
