package com.fentatro.app.ui.chat

/** Снимок навигатора беседы. */
data class ConversationNavigatorSnapshot(
    val summary: String?,
    val topics: List<ConversationNavigatorTopic>,
    val highlights: List<ConversationNavigatorHighlight>
)
