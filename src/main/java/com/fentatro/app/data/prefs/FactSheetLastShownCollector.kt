/*
 * Turns each preference snapshot into the fact sheet's last-shown Long and passes it on.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FactSheetLastShownCollector(
    private val collector: FlowCollector<Long>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits 0L, so downstream gets a value even before one is stored.
        collector.emit(value[preferences.factSheetLastShownKey] ?: 0L)
    }
}
