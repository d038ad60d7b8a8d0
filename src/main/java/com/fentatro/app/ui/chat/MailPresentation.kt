/*
 * Closed set of three mail shapes: a full message, a draft, or a digest of list items. Because it
 * is sealed, a when over it can be exhaustive without an else branch.
 */
package com.fentatro.app.ui.chat

sealed interface MailPresentation {
    data class Message(
        val sender: String,
        val recipient: String?,
        val subject: String,
        val timeLabel: String?,
        val body: String,
    ) : MailPresentation

    data class Draft(
        val recipient: String,
        val subject: String?,
        val body: String,
    ) : MailPresentation

    data class Digest(
        val title: String,
        val summary: String?,
        val unreadCount: Int?,
        val items: List<MailListItem>,
    ) : MailPresentation
}
