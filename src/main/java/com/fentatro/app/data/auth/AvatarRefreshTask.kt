/*
 * An optional wait is followed by a sync of the active account's avatar through the repository's
 * provider. Cancellation is rethrown, but any other failure is logged and swallowed, so the caller
 * never sees it.
 */
package com.fentatro.app.data.auth

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class AvatarRefreshTask(
    private val delayMillis: Long,
    private val authRepository: AuthRepository
) {

    suspend operator fun invoke() {
        try {
            // A zero or negative delay skips the wait and syncs at once.
            if (delayMillis > 0L) {
                delay(delayMillis)
            }
            authRepository.profileAvatarRepositoryProvider.get().syncActiveAccount()
        } catch (error: CancellationException) {
            // Cancellation must propagate; only other failures are logged.
            throw error
        } catch (error: Throwable) {
            Log.w("AuthRepository", "Unable to refresh the account avatar", error)
        }
    }
}
