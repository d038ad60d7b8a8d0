/*
 * Turns each Preferences snapshot into a NotificationPreferences value and forwards it downstream;
 * NotificationPreferencesFlow installs one per collect. All six flags default to true when their
 * key is absent, so an empty store reports every notification kind enabled.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationPreferencesCollector(
    private val collector: FlowCollector<NotificationPreferences>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            NotificationPreferences(
                enabled = value[preferences.notificationsEnabledKey] ?: true,
                chatReplies = value[preferences.chatRepliesKey] ?: true,
                taskReminders = value[preferences.taskRemindersKey] ?: true,
                completedTasks = value[preferences.completedTasksKey] ?: true,
                reports = value[preferences.reportsKey] ?: true,
                connectionErrors = value[preferences.connectionErrorsKey] ?: true,
            ),
        )
    }
}
