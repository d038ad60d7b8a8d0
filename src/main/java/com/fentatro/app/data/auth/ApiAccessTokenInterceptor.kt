/*
 * An OkHttp interceptor that attaches the stored bearer token to requests for the trusted origin
 * and tags each one with the current session epoch. Requests to other origins pass through
 * untouched. Same-origin mutations must already carry a session tag.
 */
package com.fentatro.app.data.auth

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class ApiAccessTokenInterceptor(
    private val tokenStore: AuthTokenStore,
    private val trustedUrl: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!request.url.hasSameOriginAs(trustedUrl)) return chain.proceed(request)
        // This refuses a mutation that was never pinned to a session, so it cannot be signed by
        // whatever session is current.
        if (request.requiresPinnedAuthSession(trustedUrl) && request.tag(AuthSessionTag::class.java) == null) {
            throw IOException("Blocked unpinned authenticated mutation")
        }
        val snapshot = runBlocking { tokenStore.currentSession() }
        // A request tagged with an older epoch fails here instead of going out with the newer
        // session's token.
        if (request.hasStalePinnedSession(snapshot.epoch)) {
            throw IOException("Blocked stale API request")
        }
        val authenticatedRequest = request
            .withApiAccessToken(snapshot.accessToken, trustedUrl)
            .newBuilder()
            .tag(AuthSessionTag::class.java, AuthSessionTag(snapshot.epoch))
            .build()
        return chain.proceed(authenticatedRequest)
    }
}
