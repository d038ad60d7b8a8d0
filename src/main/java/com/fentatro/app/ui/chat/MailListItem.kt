/*
 * One mail list row: an optional time label, sender, subject and tone.
 */
package com.fentatro.app.ui.chat

data class MailListItem(
    val timeLabel: String?,
    val sender: String,
    val subject: String,
    val tone: MailItemTone,
)
