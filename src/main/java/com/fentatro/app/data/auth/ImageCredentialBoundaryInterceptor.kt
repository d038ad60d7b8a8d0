/*
 * Sends each request through one of two paths: requests to the same origin as the configured URL
 * go out via withCurrentApiCredentials with the token store, and requests to any other origin go
 * out with their Authorization header removed.
 */
package com.fentatro.app.data.auth

import okhttp3.Interceptor
import okhttp3.Response

internal class ImageCredentialBoundaryInterceptor(
    private val tokenStore: AuthTokenStore,
    private val trustedUrl: String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests to other origins must not carry API credentials.
        if (!request.url.hasSameOriginAs(trustedUrl)) {
            return chain.proceed(request.newBuilder().removeHeader("Authorization").build())
        }
        return chain.proceed(request.withCurrentApiCredentials(tokenStore))
    }
}
