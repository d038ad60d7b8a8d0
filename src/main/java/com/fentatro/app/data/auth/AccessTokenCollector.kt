/*
 * Turns each preferences snapshot into the stored access token and forwards it, sending null when
 * the key is absent.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AccessTokenCollector(
    private val downstream: FlowCollector<String?>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.accessTokenKey])
    }
}
