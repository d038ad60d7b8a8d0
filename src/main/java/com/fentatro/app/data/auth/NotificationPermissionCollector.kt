/*
 * Maps each Preferences snapshot to a Boolean read from the store's
 * notificationPermissionRequestedKey.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class NotificationPermissionCollector(
    private val downstream: FlowCollector<Boolean>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields false, so nothing stored means not yet requested.
        downstream.emit(value[store.notificationPermissionRequestedKey] ?: false)
    }
}
