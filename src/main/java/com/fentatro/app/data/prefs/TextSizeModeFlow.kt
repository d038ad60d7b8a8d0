/*
 * Each collect subscribes to the upstream Preferences flow with a new TextSizeModeCollector, so
 * every snapshot yields one TextSizeMode downstream.
 */
package com.fentatro.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TextSizeModeFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<TextSizeMode> {
    override suspend fun collect(collector: FlowCollector<TextSizeMode>) {
        upstream.collect(TextSizeModeCollector(collector, appPreferences))
    }
}
