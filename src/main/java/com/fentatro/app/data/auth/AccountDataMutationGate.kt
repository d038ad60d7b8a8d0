/*
 * Runs local account-data writes one at a time under a single mutex. Each write is refused if its
 * session snapshot has no token or an epoch that has already been invalidated. Because invalidate
 * takes the same lock, it cannot slip in while a commit is running.
 */
package com.fentatro.app.data.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AccountDataMutationGate @Inject constructor() {
    private val mutex = Mutex()
    /**
     * Holds the highest invalidated epoch, and maxOf means it never moves backwards. Before any
     * invalidate, the only epoch rejected is Long.MIN_VALUE itself.
     */
    private var invalidatedThroughEpoch = Long.MIN_VALUE

    suspend fun <T> mutate(expectedSession: AuthSessionSnapshot, block: suspend () -> T): T = mutex.withLock {
        if (
            expectedSession.accessToken.isNullOrBlank() ||
            expectedSession.epoch <= invalidatedThroughEpoch
        ) {
            throw IllegalStateException(ACCOUNT_CHANGED_MESSAGE)
        }
        block()
    }

    suspend fun invalidate(session: AuthSessionSnapshot) {
        mutex.withLock {
            invalidatedThroughEpoch = maxOf(invalidatedThroughEpoch, session.epoch)
        }
    }

    private companion object {
        const val ACCOUNT_CHANGED_MESSAGE = "Account changed before local data commit"
    }
}
