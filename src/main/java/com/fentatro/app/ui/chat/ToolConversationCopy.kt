package com.fentatro.app.ui.chat

/**
 * Text for a tool step while it runs and after it finishes. The header shows Working by default.
 */
data class ToolConversationCopy(
    val activeTitle: String,
    val doneTitle: String,
    val detail: String,
    val headerStatus: String,
    val headerActivity: ChatHeaderActivity = ChatHeaderActivity.Working,
)
