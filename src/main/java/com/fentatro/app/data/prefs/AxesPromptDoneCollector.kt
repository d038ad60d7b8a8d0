/*
 * Maps each Preferences snapshot to whether the axes prompt is done, treating an absent
 * axesPromptDoneKey as false before emitting downstream.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AxesPromptDoneCollector(
    private val collector: FlowCollector<Boolean>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val done = value[preferences.axesPromptDoneKey] ?: false
        collector.emit(done)
    }
}
