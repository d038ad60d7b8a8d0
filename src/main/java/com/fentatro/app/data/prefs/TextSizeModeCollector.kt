/*
 * Emits the TextSizeMode that TextSizeMode.fromStorage decodes from each snapshot's text size key,
 * which is null when the key is absent.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TextSizeModeCollector(
    private val collector: FlowCollector<TextSizeMode>,
    private val appPreferences: AppPreferences
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(TextSizeMode.fromStorage(value[appPreferences.textSizeModeKey]))
    }
}
