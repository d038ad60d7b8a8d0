package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect subscribes to upstream again and wraps the downstream collector in a
 * fresh FactSheetLastShownCollector.
 */
internal class LongPreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(FactSheetLastShownCollector(collector, preferences))
    }
}
