/*
 * Uploads Firebase messaging tokens for the signed-in auth session and records locally which
 * session push is enabled for. registerToken captures the session epoch and retries the upload. It
 * marks push enabled and clears the pending token only if that same session is still active
 * afterward; otherwise the token stays pending for registerPendingToken. isPushEnabledFor gates
 * each incoming message on the stored session start time. Logout clears that record first, then
 * deletes the Firebase token.
 */
package com.fentatro.app.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.FcmRegisterRequest
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal const val PUSH_SESSION_PREFERENCES = "fentatro_push_session"
private const val PUSH_ENABLED_KEY = "enabled"
private const val PUSH_SESSION_STARTED_AT_KEY = "session_started_at"

internal fun isPushTimestampForSession(
    sessionStartedAtMillis: Long,
    messageSentAtMillis: Long,
): Boolean {
    // A non-positive session start skips the check; otherwise, with start 1000, a message sent at
    // 1000 passes, while one sent at 999 or an unknown 0 fails.
    if (sessionStartedAtMillis <= 0L) return true
    return messageSentAtMillis > 0L && messageSentAtMillis >= sessionStartedAtMillis
}

@Singleton
class PushRegistrationManager @Inject constructor(
    @ApplicationContext context: Context,
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    private val pushSessionPreferences: SharedPreferences = context.getSharedPreferences(
        PUSH_SESSION_PREFERENCES,
        Context.MODE_PRIVATE,
    )

    /** Upload an FCM token for the current session, retrying failures and keeping it pending otherwise. */
    suspend fun registerToken(token: String) {
        if (token.isBlank()) return
        val snapshot = tokenStore.currentSession()
        // With no access token the upload cannot be authorized, so the token is parked until a
        // session exists.
        if (snapshot.accessToken.isNullOrBlank()) {
            tokenStore.savePendingFcmToken(token)
            return
        }
        var lastError: Throwable? = null
        repeat(FCM_REGISTER_ATTEMPTS) { attempt ->
            val current = tokenStore.currentSession()
            // A logout or new login changes the epoch, and the loop then stops rather than upload
            // for a different session.
            if (current.epoch != snapshot.epoch || current.accessToken.isNullOrBlank()) return
            try {
                // The request is tagged with the captured epoch, not whatever epoch is current.
                api.registerFcm(FcmRegisterRequest(token), AuthSessionTag(snapshot.epoch))
                val uploaded = tokenStore.currentSession()
                // Checked again because the session may have changed while the call was in flight.
                if (uploaded.epoch != snapshot.epoch || uploaded.accessToken.isNullOrBlank()) return
                enableForSession(uploaded)
                tokenStore.clearPendingFcmToken(token)
                return
            } catch (cause: CancellationException) {
                // Rethrown so the coroutine stops instead of counting cancellation as a failed
                // attempt.
                throw cause
            } catch (cause: Throwable) {
                lastError = cause
                if (attempt < FCM_REGISTER_ATTEMPTS - 1) {
                    // Waits 500 ms after the first failure and 2000 ms after the second; the third
                    // failure falls through with no delay.
                    delay(FCM_REGISTER_RETRY_DELAYS_MILLIS[attempt])
                }
            }
        }
        // After every attempt fails, the token is kept pending, but only if the captured session
        // is still current.
        tokenStore.savePendingFcmTokenIfSessionMatches(snapshot, token)
    }

    suspend fun registerPendingToken() {
        val pending = tokenStore.currentPendingFcmToken() ?: return
        registerToken(pending)
    }

    /** Register any pending token and the current Firebase token for the active session. */
    fun registerCurrentTokenForActiveSession() {
        runCatching {
            // runCatching only covers synchronous failures here; the listeners fire later on their
            // own.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // The older pending token is retried before the fresh one, each in a new
                        // scope tied to no lifecycle.
                        registerPendingToken()
                        registerToken(token)
                    }
                }
                .addOnFailureListener { error ->
                    Log.w(TAG, "Unable to fetch FCM token", error)
                    CoroutineScope(Dispatchers.IO).launch {
                        registerPendingToken()
                    }
                }
        }.exceptionOrNull()
    }

    /** Disable push locally without waiting for network cleanup. */
    fun disableLocallyForLogout() {
        // Clearing both keys makes isPushEnabledFor return false at once; a failed commit throws.
        check(
            pushSessionPreferences.edit()
                .clear()
                .commit(),
        ) { "Unable to disable push session" }
    }

    /** Delete the Firebase token; failures and timeouts are ignored. */
    suspend fun deleteFirebaseTokenForLogoutBestEffort() {
        runCatching {
            withTimeout(FCM_DELETE_TIMEOUT_MILLIS) {
                // Bridges the Task callback to a suspend point so withTimeout can abandon the wait
                // after ten seconds.
                val result = CompletableDeferred<Result<Unit>>()
                FirebaseMessaging.getInstance().deleteToken()
                    .addOnCompleteListener { task ->
                        result.complete(
                            if (task.isSuccessful) Result.success(Unit)
                            else Result.failure(
                                task.exception ?: IOException("Unable to delete FCM token")
                            )
                        )
                    }
                result.await().getOrThrow()
            }
        }.exceptionOrNull()
    }

    /** Decide whether a push may be displayed for the current auth session. */
    fun isPushEnabledFor(session: AuthSessionSnapshot, messageSentAtMillis: Long): Boolean {
        if (session.accessToken.isNullOrBlank()) return false
        if (!pushSessionPreferences.getBoolean(PUSH_ENABLED_KEY, false)) return false
        // The Long.MIN_VALUE default keeps a missing record from matching, and a record from an
        // earlier session fails on its different start time.
        if (pushSessionPreferences.getLong(PUSH_SESSION_STARTED_AT_KEY, Long.MIN_VALUE) != session.startedAtMillis) {
            return false
        }
        return isPushTimestampForSession(session.startedAtMillis, messageSentAtMillis)
    }

    private fun enableForSession(session: AuthSessionSnapshot) {
        // Writes start time and flag in one commit, so isPushEnabledFor sees both or neither.
        check(
            pushSessionPreferences.edit()
                .putLong(PUSH_SESSION_STARTED_AT_KEY, session.startedAtMillis)
                .putBoolean(PUSH_ENABLED_KEY, true)
                .commit(),
        ) { "Unable to enable push session" }
    }

    private companion object {
        const val TAG = "PushRegistration"
        const val FCM_REGISTER_ATTEMPTS = 3
        const val FCM_DELETE_TIMEOUT_MILLIS = 10_000L
        /**
         * One delay per gap between attempts, hence FCM_REGISTER_ATTEMPTS - 1 entries.
         */
        val FCM_REGISTER_RETRY_DELAYS_MILLIS = longArrayOf(500, 2_000)
    }
}
