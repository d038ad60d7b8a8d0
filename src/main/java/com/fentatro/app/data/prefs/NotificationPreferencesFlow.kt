/*
 * Cold flow: every collect subscribes to upstream again and converts each snapshot through a new
 * NotificationPreferencesCollector bound to the shared AppPreferences keys.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationPreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<NotificationPreferences> {
    override suspend fun collect(collector: FlowCollector<NotificationPreferences>) {
        upstream.collect(NotificationPreferencesCollector(collector, preferences))
    }
}
