package com.fentatro.app.ui.chat

/**
 * A navigator topic paired with its normalized label, search tokens and position in the source list.
 */
internal data class IndexedNavigatorTopic(
    val topic: ConversationNavigatorTopic,
    val normalizedLabel: String,
    val tokens: Set<String>,
    val sourceIndex: Int,
)
