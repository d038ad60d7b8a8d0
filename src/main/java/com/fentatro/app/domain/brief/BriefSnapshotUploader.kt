/*
 * Uploads a snapshot of collected signals, no more often than the rate limiter allows, and only
 * while the session it started with is still active. The public overloads supply the current
 * session, clock time and fixed client string, then delegate to the internal overload. That
 * overload re-checks the session epoch before collection, before upload and after upload, with
 * cancellation checks between steps. The quota is marked only after an upload completes under the
 * same session.
 */
package com.fentatro.app.domain.brief

import com.fentatro.app.data.api.BriefSnapshotApi
import com.fentatro.app.data.api.BriefSnapshotRequest
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.AuthTokenStore
import java.time.Clock
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

@Singleton
class BriefSnapshotUploader @Inject constructor(
    private val api: BriefSnapshotApi,
    private val source: BriefSnapshotSource,
    private val rateLimiter: BriefSnapshotRateLimiter,
    private val tokenStore: AuthTokenStore,
) {
    private val clock: Clock = Clock.systemUTC()
    private val clientVersion = "android/0.3.51 (99385)"

    suspend fun uploadIfDue(): Boolean = uploadIfDue(
        expectedSession = tokenStore.currentSession(),
    )

    suspend fun uploadIfDue(expectedSession: AuthSessionSnapshot): Boolean = uploadIfDue(
        nowMillis = clock.millis(),
        clientVersion = clientVersion,
        expectedSession = expectedSession,
    )

    internal suspend fun uploadIfDue(
        nowMillis: Long,
        clientVersion: String,
        expectedSession: AuthSessionSnapshot,
    ): Boolean {
        // A blank or missing token means nobody is signed in, so this returns false before the
        // rate limiter is consulted.
        if (expectedSession.accessToken.isNullOrBlank()) return false
        if (!rateLimiter.shouldUpload(nowMillis)) return false
        currentCoroutineContext().ensureActive()

        // Re-check after the due check in case another account logged in meanwhile.
        if (!isSameActiveSession(expectedSession)) return false
        val signals = source.collect()
        currentCoroutineContext().ensureActive()

        // Logout can happen during collection, so re-verify immediately before the upload.
        if (!isSameActiveSession(expectedSession)) return false
        val request = BriefSnapshotRequest(
            gmail = signals.gmail,
            calendar = signals.calendar,
            health = signals.health,
            clientVersion = clientVersion,
        )
        // The epoch captured at the start tags the request; if this call throws, markUploaded is
        // skipped and the quota stays unused.
        api.uploadSnapshot(request, AuthSessionTag(expectedSession.epoch))
        currentCoroutineContext().ensureActive()

        // If logout raced upload completion, leave the local quota untouched.
        if (!isSameActiveSession(expectedSession)) return false
        // Records the start time passed in, not the time the upload finished.
        rateLimiter.markUploaded(nowMillis)
        return true
    }

    private suspend fun isSameActiveSession(expected: AuthSessionSnapshot): Boolean {
        val current = tokenStore.currentSession()
        // Both conditions must hold, so a logout that clears the token without changing the epoch
        // also fails the check.
        return current.epoch == expected.epoch && !current.accessToken.isNullOrBlank()
    }
}
