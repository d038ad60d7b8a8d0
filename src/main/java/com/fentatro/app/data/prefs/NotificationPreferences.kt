package com.fentatro.app.data.prefs

/**
 * Holds per-category notification toggles plus an overall flag, and every one of them defaults to
 * true.
 */
data class NotificationPreferences(
    val enabled: Boolean = true,
    val chatReplies: Boolean = true,
    val taskReminders: Boolean = true,
    val completedTasks: Boolean = true,
    val reports: Boolean = true,
    val connectionErrors: Boolean = true,
)
