/*
 * A suspend function object whose invocation returns the token store's currentSessionLocked
 * result, possibly null.
 */
package com.fentatro.app.data.auth

internal class CurrentSessionForAccountAliases(
                private val store: TokenStore,
            ) : suspend () -> AuthSessionSnapshot? {
                override suspend fun invoke(): AuthSessionSnapshot? = store.currentSessionLocked()
            }
