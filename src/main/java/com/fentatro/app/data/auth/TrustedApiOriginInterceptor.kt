/*
 * Fails any request whose URL hasSameOriginAs rejects against trustedUrl; all others proceed as
 * rewritten by withCurrentApiCredentials using tokenStore.
 */
package com.fentatro.app.data.auth

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class TrustedApiOriginInterceptor(
    private val tokenStore: AuthTokenStore,
    private val trustedUrl: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The check runs before credentials are applied, so a blocked request never carries them.
        if (!request.url.hasSameOriginAs(trustedUrl)) {
            throw IOException("Blocked cross-origin API request")
        }
        return chain.proceed(request.withCurrentApiCredentials(tokenStore))
    }
}
