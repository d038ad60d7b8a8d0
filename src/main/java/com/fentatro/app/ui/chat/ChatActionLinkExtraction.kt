/*
 * Pairs a markdown string with a list of chat action links.
 */
package com.fentatro.app.ui.chat

data class ChatActionLinkExtraction(
    val markdown: String,
    val links: List<ChatActionLink>
)
