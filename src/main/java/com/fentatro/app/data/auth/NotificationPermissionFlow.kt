/*
 * Turns a Preferences flow into a Boolean flow by routing each collection through
 * NotificationPermissionCollector.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

    class NotificationPermissionFlow(
        private val source: Flow<Preferences>,
        private val store: TokenStore,
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            // The store is handed on only so the collector can find its notification key.
            source.collect(NotificationPermissionCollector(collector, store))
        }
    }
