/*
 * Old messages that a retry replaces; messageIds drops nulls and duplicates, so an id shared by
 * both appears once.
 */
package com.fentatro.app.ui.chat

internal data class RetryReplacementSource(
    val userMessageId: String?,
    val assistantMessageId: String?,
) {
    val messageIds: List<String>
        get() = listOfNotNull(userMessageId, assistantMessageId).distinct()
}
