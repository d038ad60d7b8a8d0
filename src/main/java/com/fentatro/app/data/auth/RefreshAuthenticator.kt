/*
 * Refreshes the access token when the API origin answers with an authentication challenge, and
 * replays the request with the new bearer header. authenticate first checks that the request's
 * AuthSessionTag epoch matches the stored session and handles an account_deactivated 401. Inside a
 * lock it then either reuses a token that another thread already stored or calls
 * refreshAccessToken, which posts the refresh token up to three times. Each path ends in a
 * RefreshOutcome, and an outcome is only applied while the stored session still has the same epoch
 * and token.
 */
package com.fentatro.app.data.auth

import com.fentatro.app.data.api.AuthResponse
import com.fentatro.app.data.api.RefreshRequest
import com.fentatro.app.data.network.StandInRedirectInterceptor
import com.fentatro.app.di.apiBaseUrl
import com.google.gson.Gson
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

@Singleton
class RefreshAuthenticator @Inject constructor(
    private val tokenStore: AuthTokenStore,
    private val authEventBus: AuthEventBus,
    private val gson: Gson
) : Authenticator {
    companion object {
        private const val TAG = "RefreshAuthenticator"
        private const val REFRESH_ATTEMPTS = 3
        private val REFRESH_RETRY_BACKOFF_MS = longArrayOf(200L, 1_000L, 2_000L)
        /**
         * A 401 on any of these paths is passed back to the caller unchanged instead of starting a
         * refresh.
         */
        private val PUBLIC_AUTH_PATHS = setOf(
            "/api/auth/login",
            "/api/auth/refresh",
            "/api/auth/forgot",
            "/api/auth/reset"
        )
    }

    /**
     * Redirects are not followed, and no authenticator is set on this client, so a 401 from the
     * refresh call never comes back into this class.
     */
    private var httpClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(StandInRedirectInterceptor)
        .build()

    /**
     * A trailing slash is trimmed from the base URL so the path is not doubled; this URL is also
     * the origin that incoming responses are checked against.
     */
    private var refreshUrl: String = (apiBaseUrl().trimEnd('/') + "/api/auth/refresh")

    private var retrySleeper: RefreshRetrySleeper = DelayRefreshRetrySleeper

    /**
     * While this matches the current session epoch, later calls return RetryableFailure without
     * another network refresh; a successful refresh clears it.
     */
    @Volatile
    private var rejectedSessionEpoch: Long? = null

    /**
     * Replaces the client, URL and sleeper after the injected constructor has set the defaults.
     */
    internal constructor(
        tokenStore: AuthTokenStore,
        authEventBus: AuthEventBus,
        gson: Gson,
        httpClient: OkHttpClient,
        refreshUrl: String,
        retrySleeper: RefreshRetrySleeper
    ) : this(tokenStore, authEventBus, gson) {
        this.httpClient = httpClient
        this.refreshUrl = refreshUrl
        this.retrySleeper = retrySleeper
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // Returning null makes OkHttp hand the original 401 to the caller.
        if (!response.request.url.hasSameOriginAs(refreshUrl)) return null
        if (response.request.url.encodedPath in PUBLIC_AUTH_PATHS) return null
        val tag = response.request.tag(AuthSessionTag::class.java) ?: return null
        val rejectedSession = runBlocking { tokenStore.currentSession() }
        // A response to a request sent under an older session is not retried.
        if (rejectedSession.epoch != tag.epoch) return null
        if (response.code == 401 && response.hasAccountDeactivatedError()) {
            val invalidated = runBlocking {
                invalidateRejectedSession(rejectedSession)
            }
            // The event fires only when this call's invalidation is reported as effective.
            if (invalidated) authEventBus.emitDeactivated(tag.epoch)
            return null
        }
        // A count above 1 means this request was already replayed once, so a second 401 ends the
        // loop.
        if (responseCount(response) > 1) return null

        // Serialize refreshes; a token already refreshed by a concurrent request is reused.
        val outcome = synchronized(this) {
            runBlocking {
                val current = tokenStore.currentSession()
                if (current.epoch != tag.epoch) return@runBlocking RefreshOutcome.SessionChanged
                val sentAccessToken = response.request.header("Authorization")?.removePrefix("Bearer ")
                // If the stored token differs from the one sent, for example sent A and stored B,
                // another request already refreshed it, so B is reused with no network call.
                current.accessToken?.takeIf { it.isNotBlank() }?.let { storedAccessToken ->
                    if (storedAccessToken != sentAccessToken) {
                        return@runBlocking RefreshOutcome.Success(storedAccessToken, current.epoch)
                    }
                }
                val refreshToken = current.refreshToken.orEmpty()
                if (refreshToken.isBlank()) return@runBlocking RefreshOutcome.SessionChanged
                // Queued callers for a session already rejected by the server skip the network.
                if (rejectedSessionEpoch == current.epoch) return@runBlocking RefreshOutcome.RetryableFailure
                when (val refresh = refreshAccessToken(current)) {
                    is RefreshOutcome.InvalidRefreshToken -> {
                        // Set before invalidating, so threads waiting on the lock see it even if
                        // invalidation fails.
                        rejectedSessionEpoch = current.epoch
                        if (invalidateRejectedSession(current)) {
                            refresh
                        } else {
                            // Invalidation was not confirmed, so no auth-failed event is emitted.
                            RefreshOutcome.SessionChanged
                        }
                    }
                    is RefreshOutcome.Success -> {
                        rejectedSessionEpoch = null
                        refresh
                    }
                    RefreshOutcome.RetryableFailure, RefreshOutcome.SessionChanged -> refresh
                }
            }
        }

        return when (outcome) {
            is RefreshOutcome.Success -> {
                // The store may have changed after the lock was released; replaying would then
                // send a stale token.
                val current = runBlocking { tokenStore.currentSession() }
                if (current.epoch != outcome.epoch || current.accessToken != outcome.accessToken) {
                    null
                } else {
                    response.request.newBuilder()
                        .header("Authorization", "Bearer ${outcome.accessToken}")
                        .build()
                }
            }
            is RefreshOutcome.InvalidRefreshToken -> {
                authEventBus.emitAuthFailed(outcome.sessionEpoch)
                null
            }
            RefreshOutcome.RetryableFailure -> null
            RefreshOutcome.SessionChanged -> null
        }
    }

    private suspend fun refreshAccessToken(session: AuthSessionSnapshot): RefreshOutcome {
        val refreshToken = session.refreshToken ?: return RefreshOutcome.SessionChanged
        val json = gson.toJson(RefreshRequest(refreshToken))
        val body = json.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(refreshUrl)
            .post(body)
            .build()

        // Stays true only if every attempt got a 401; for example 401, IOException, 401 gives
        // RetryableFailure.
        var rejectedByServer = true
        repeat(REFRESH_ATTEMPTS) { attempt ->
            try {
                httpClient.newCall(request).execute().use { refreshResponse ->
                    if (refreshResponse.isSuccessful) {
                        // An empty body, like a Gson parse error (a RuntimeException), is caught
                        // below and counts as a transient failure.
                        val responseText = refreshResponse.body?.string()
                            ?: throw IOException("Refresh response body is empty")
                        val auth = gson.fromJson(responseText, AuthResponse::class.java)
                        // Tokens are stored only if the session is still the one the refresh
                        // started from.
                        return if (tokenStore.saveTokensIfSessionMatches(session, auth.accessToken, auth.refreshToken)) {
                            RefreshOutcome.Success(auth.accessToken, session.epoch)
                        } else {
                            RefreshOutcome.SessionChanged
                        }
                    }
                    // Only a 401 is retried; any other error status gives up at once.
                    if (refreshResponse.code != 401) {
                        return RefreshOutcome.RetryableFailure
                    }
                }
            } catch (error: IOException) {
                rejectedByServer = false
            } catch (error: RuntimeException) {
                rejectedByServer = false
            }
            // There is no wait after the final attempt.
            if (attempt < REFRESH_ATTEMPTS - 1) {
                retrySleeper.sleep(REFRESH_RETRY_BACKOFF_MS[attempt])
            }
        }

        return if (rejectedByServer) {
            RefreshOutcome.InvalidRefreshToken(session.epoch)
        } else {
            RefreshOutcome.RetryableFailure
        }
    }

    /**
     * Returns whether the expected session should be treated as no longer signed in.
     */
    private suspend fun invalidateRejectedSession(expectedSession: AuthSessionSnapshot): Boolean {
        val invalidationAttempt = runCatching {
            tokenStore.invalidateSessionIfMatches(expectedSession)
        }
        if (invalidationAttempt.isSuccess) return invalidationAttempt.getOrThrow()

        // Invalidation failed: only a different, still signed-in session counts as not invalidated.
        val current = runCatching {
            tokenStore.currentSession()
        }.getOrNull() ?: return true
        if (current.epoch == expectedSession.epoch) return true
        // A different session counts as invalidated only if it has no access token.
        return current.accessToken.isNullOrBlank()
    }

    /**
     * Returns 1 for a first response and adds one for each earlier response in the chain.
     */
    private fun responseCount(response: Response): Int {
        var prior = response.priorResponse
        var count = 1
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private fun Response.hasAccountDeactivatedError(): Boolean =
        runCatching {
            // peekBody reads at most 4096 bytes without consuming the body the caller will read;
            // any error gives false.
            peekBody(4096L).string().contains("\"account_deactivated\"")
        }.getOrDefault(false)

    /**
     * Success carries the token and epoch that are checked before replay, and only
     * InvalidRefreshToken leads to an auth-failed event.
     */
    private sealed interface RefreshOutcome {
        data class Success(val accessToken: String, val epoch: Long) : RefreshOutcome
        data class InvalidRefreshToken(val sessionEpoch: Long) : RefreshOutcome
        data object RetryableFailure : RefreshOutcome
        data object SessionChanged : RefreshOutcome
    }
}
