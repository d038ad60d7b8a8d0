/*
 * A cold Flow that, on each collect, runs the upstream Preferences flow through a fresh
 * AppearancePreferencesCollector bound to that downstream collector.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppearancePreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<AppearancePreferences> {
    override suspend fun collect(collector: FlowCollector<AppearancePreferences>) {
        upstream.collect(AppearancePreferencesCollector(collector, appPreferences))
    }
}
