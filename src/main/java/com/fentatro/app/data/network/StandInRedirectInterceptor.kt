package com.fentatro.app.data.network

import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Sends every request to the local stand-in of the backend and the public hosts (stubs/) when the
 * JVM system property `fentatro.standin` (or the environment variable `FENTATRO_STANDIN`) holds
 * its base URL, e.g. `http://127.0.0.1:8765`. Scheme, host and port are replaced; path and query
 * stay, and the original host goes along in the Host header, by which the stand-in routes.
 * Without the setting every request passes unchanged.
 *
 * Add it last among a client's application interceptors, so the app's own interceptors still see
 * the original URL, and wrap the client's authenticator with [authenticator] so it does too.
 */
object StandInRedirectInterceptor : Interceptor {
    /** The response comes back with the original request, so callers never see the stand-in's address. */
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val redirected = redirect(original)
        if (redirected === original) return chain.proceed(original)
        return chain.proceed(redirected).newBuilder().request(original).build()
    }

    /** The stand-in's base URL, or null when the setting is absent. */
    fun standInUrl(): HttpUrl? =
        (System.getProperty("fentatro.standin") ?: System.getenv("FENTATRO_STANDIN"))?.toHttpUrlOrNull()

    /** The request aimed at the stand-in, carrying the original request as a tag. */
    fun redirect(request: Request): Request {
        val target = standInUrl() ?: return request
        val url = request.url
        if (url.host == target.host && url.port == target.port) return request
        val host = if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
        return request.newBuilder()
            .url(url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build())
            .header("Host", host)
            .tag(OriginalRequest::class.java, OriginalRequest(request))
            .build()
    }

    /**
     * Lets [delegate] see a stand-in response as the response to the original request, and sends
     * the follow-up request it returns to the stand-in again.
     */
    fun authenticator(delegate: Authenticator): Authenticator = Authenticator { route, response ->
        val original = response.request.tag(OriginalRequest::class.java)?.request
        val seen = if (original == null) response else response.newBuilder().request(original).build()
        delegate.authenticate(route, seen)?.let(::redirect)
    }

    private class OriginalRequest(val request: Request)
}
