package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<Boolean> {
    /**
     * Every collect call wraps the downstream collector in a new AxesPromptDoneCollector, so separate
     * collectors share no collector instance.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AxesPromptDoneCollector(collector, appPreferences))
    }
}
