/*
 * Exposes the access token as a Flow: each collection wraps the downstream collector and collects
 * the preferences source through it.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccessTokenFlow(
    private val source: Flow<Preferences>,
    private val store: TokenStore,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AccessTokenCollector(collector, store))
    }
}
