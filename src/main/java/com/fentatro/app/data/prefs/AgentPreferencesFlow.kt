/*
 * Cold flow of AgentPreferences: each collect subscribes to upstream again and maps every snapshot
 * through a fresh AgentPreferencesCollector.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AgentPreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<AgentPreferences> {
    override suspend fun collect(collector: FlowCollector<AgentPreferences>) {
        upstream.collect(AgentPreferencesCollector(collector, preferences))
    }
}
