/*
 * Invoking it awaits the store's currentSessionLocked and returns that snapshot, or null,
 * unchanged.
 */
package com.fentatro.app.data.auth

internal class CurrentSessionForActiveSession(
            private val store: TokenStore,
        ) : suspend () -> AuthSessionSnapshot? {
            override suspend fun invoke(): AuthSessionSnapshot? = store.currentSessionLocked()
        }
