/*
 * Turns each preferences snapshot into a display-name and e-mail pair, using empty strings for
 * missing keys.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class UserInfoCollector(
    private val downstream: FlowCollector<Pair<String, String>>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val name = value[store.displayNameKey] ?: ""
        val email = value[store.emailKey] ?: ""
        // The pair's first element is the name and its second is the e-mail.
        downstream.emit(name to email)
    }
}
