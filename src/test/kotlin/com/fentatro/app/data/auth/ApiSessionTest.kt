/*
 * Builds the app's OkHttp client and Retrofit ApiService by hand over a fresh TokenStore and a
 * RefreshAuthenticator. FakeAuthBackend is started first, so its port is set before any request.
 * Each test logs in, or fails to, against that backend, then reads the backend's counters and
 * recorded headers to see how many refreshes and retries took place.
 */
package com.fentatro.app.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.LoginRequest
import com.fentatro.app.di.apiOkHttpClient
import com.fentatro.app.di.apiRetrofit
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

/**
 * ApiService on the app's API client (session tag and token interceptors, origin guard,
 * RefreshAuthenticator) against a local server: a 401 costs exactly one token refresh, and a
 * wrong password comes back as the HTTP 401 that the login screen reports as wrong credentials.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiSessionTest {
    private val backend = FakeAuthBackend()
    private lateinit var tokenStore: TokenStore
    private lateinit var api: ApiService

    @Before
    fun setUp() {
        backend.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        tokenStore = TokenStore(context)
        // Clears tokens left by earlier tests, so requests start without a bearer token.
        runBlocking { tokenStore.clear() }
        val gson = Gson()
        val client = apiOkHttpClient(tokenStore, RefreshAuthenticator(tokenStore, AuthEventBus(), gson))
        api = apiRetrofit(client, gson).create(ApiService::class.java)
    }

    @After
    fun tearDown() {
        runBlocking { tokenStore.clear() }
        backend.stop()
    }

    @Test
    fun a401IsAnsweredByOneTokenRefresh() = runBlocking {
        val login = api.login(LoginRequest(FakeAuthBackend.EMAIL, FakeAuthBackend.PASSWORD))
        tokenStore.saveTokens(login.accessToken, login.refreshToken)
        // From here on the backend answers access-1 with 401, which forces the authenticator to
        // act.
        backend.expiredAccessTokens += "access-1"

        val tune = api.lastBriefTune(AuthSessionTag(tokenStore.currentSession().epoch))

        assertEquals("tune-1", tune.id)
        // Trace: the GET with access-1 gets 401, one refresh with refresh-1 returns generation 2,
        // and the retry with access-2 gets tune-1. The store ends up holding the rotated pair.
        assertEquals(1, backend.refreshCalls)
        assertEquals(listOf("Bearer access-1", "Bearer access-2"), backend.tuneAuthorizations)
        assertEquals("access-2", tokenStore.currentAccessToken())
        assertEquals("refresh-2", tokenStore.currentRefreshToken())
    }

    @Test
    fun wrongPasswordIsAnHttp401WithoutRefresh() = runBlocking {
        val failure = runCatching {
            api.login(LoginRequest(FakeAuthBackend.EMAIL, "wrong-password"))
        }.exceptionOrNull()

        assertTrue("expected HTTP 401, got $failure", failure is HttpException && failure.code() == 401)
        // The login 401 must reach the caller unchanged, with no refresh attempt and no token
        // stored.
        assertEquals(0, backend.refreshCalls)
        assertNull(tokenStore.currentAccessToken())
    }
}
