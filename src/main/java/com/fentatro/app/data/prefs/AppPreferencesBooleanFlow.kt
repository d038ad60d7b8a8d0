/*
 * Adapts a preferences stream into a Flow<Boolean>: each collect subscribes upstream anew through
 * an AxesPromptDoneCollector that wraps the downstream collector.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesBooleanFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AxesPromptDoneCollector(collector, preferences))
    }
}
