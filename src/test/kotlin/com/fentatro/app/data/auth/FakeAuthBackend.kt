/*
 * Runs one loopback HttpServer with three handlers that share state. Login issues the first token
 * pair and arms refresh-1 as the valid refresh token. Refresh accepts only the armed token and
 * rotates it. The tune endpoint accepts any access token that is not listed in
 * expiredAccessTokens. Tests read refreshCalls, lastLoginEmail and tuneAuthorizations afterwards
 * to see what the client sent. start must run before the app's clients make requests, and stop
 * clears the property and shuts the server down.
 */
package com.fentatro.app.data.auth

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Local HTTP server on 127.0.0.1 that plays /api/auth/login, /api/auth/refresh and one
 * authenticated GET (/api/brief/tune-last). [start] points the app's stand-in setting at it, so
 * every AppModule client and RefreshAuthenticator send the API host's requests here.
 */
internal class FakeAuthBackend {
    @Volatile var refreshCalls = 0
    @Volatile var lastLoginEmail: String? = null
    val expiredAccessTokens: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    val tuneAuthorizations: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Null until a successful login, so any refresh before one gets 401.
     */
    @Volatile private var validRefreshToken: String? = null
    private var server: HttpServer? = null

    fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/auth/login") { exchange ->
            val body = exchange.jsonBody()
            // Recorded before the password check, so a failed login still shows which email
            // arrived.
            lastLoginEmail = body.get("email")?.asString
            if (lastLoginEmail == EMAIL && body.get("password")?.asString == PASSWORD) {
                validRefreshToken = "refresh-1"
                exchange.respond(200, tokens(1))
            } else {
                exchange.respond(401, """{"error":"invalid_credentials"}""")
            }
        }
        server.createContext("/api/auth/refresh") { exchange ->
            refreshCalls += 1
            val refreshToken = exchange.jsonBody().get("refreshToken")?.asString
            if (refreshToken != null && refreshToken == validRefreshToken) {
                // Rotation: after one refresh, presenting refresh-1 again gets 401.
                validRefreshToken = "refresh-2"
                exchange.respond(200, tokens(2))
            } else {
                exchange.respond(401, """{"error":"invalid_refresh_token"}""")
            }
        }
        server.createContext("/api/brief/tune-last") { exchange ->
            val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            tuneAuthorizations += authorization
            val token = authorization.removePrefix("Bearer ")
            // For example, Bearer access-2 strips to access-2 and passes, while Bearer access-1
            // fails once access-1 is added to expiredAccessTokens.
            if (token.startsWith("access-") && token !in expiredAccessTokens) {
                exchange.respond(200, """{"id":"tune-1"}""")
            } else {
                exchange.respond(401, """{"error":"unauthorized"}""")
            }
        }
        server.start()
        this.server = server
        // Set after start, so the port in the URL is the one the server actually bound.
        System.setProperty(STAND_IN_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    fun stop() {
        System.clearProperty(STAND_IN_PROPERTY)
        server?.stop(0)
        // Clearing the reference makes a second stop do nothing to the server.
        server = null
    }

    /**
     * tokens(2) gives access-2 and refresh-2 with the same user object, matching the generation
     * that login or refresh just issued.
     */
    private fun tokens(generation: Int): String =
        """{"accessToken":"access-$generation","refreshToken":"refresh-$generation",""" +
            """"user":{"id":"u-1","email":"$EMAIL","displayName":"Тест"}}"""

    /**
     * An empty body parses to null and is replaced by an empty object, so get() returns null
     * instead of failing.
     */
    private fun HttpExchange.jsonBody(): JsonObject =
        requestBody.use { Gson().fromJson(it.reader(), JsonObject::class.java) } ?: JsonObject()

    private fun HttpExchange.respond(code: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "right-password"

        /** Read by StandInRedirectInterceptor, which every AppModule client ends with. */
        private const val STAND_IN_PROPERTY = "fentatro.standin"
    }
}
