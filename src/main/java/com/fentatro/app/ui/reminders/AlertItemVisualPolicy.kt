/*
 * Holds three flags for drawing an alert row: muted, unread dot and accent border.
 */
package com.fentatro.app.ui.reminders

data class AlertItemVisualPolicy(
    val muted: Boolean,
    val showUnreadDot: Boolean,
    val accentBorder: Boolean,
)
