/*
 * Builds the generated Hilt singleton component directly over the Robolectric application context
 * and injects it into a FentatroApplication created by hand. It then casts the same component to
 * VoiceTranscriptionNetworkEntryPoint to reach its TokenStore and authenticated client.
 * FakeAuthBackend is started before the component is built, and tearDown clears the shared
 * TokenStore before stopping the backend. The first test follows one session from login through a
 * refreshed request to logout. The second checks the wrong-password 401 both in AuthRepository and
 * as the text OnboardingViewModel shows.
 */
package com.fentatro.app.data.auth

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.DaggerFentatroApplication_HiltComponents_SingletonC
import com.fentatro.app.FentatroApplication
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.di.AppModule
import com.fentatro.app.ui.chat.VoiceTranscriptionNetworkEntryPoint
import com.fentatro.app.ui.onboarding.OnboardingViewModel
import com.google.gson.Gson
import dagger.hilt.android.internal.modules.ApplicationContextModule
import javax.inject.Provider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.HttpException

/**
 * Logs in and out through the app's own singleton graph (AuthRepository, TokenStore, ApiService
 * on the AppModule clients) against [FakeAuthBackend]. It builds the app's whole Hilt component,
 * so it needs every part of the app in the build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthRepositoryTest {
    private lateinit var context: Context
    private lateinit var app: FentatroApplication
    private lateinit var entryPoint: VoiceTranscriptionNetworkEntryPoint
    private val backend = FakeAuthBackend()

    @Before
    fun setUp() {
        backend.start()
        context = ApplicationProvider.getApplicationContext()
        val component = DaggerFentatroApplication_HiltComponents_SingletonC.builder()
            .applicationContextModule(ApplicationContextModule(context))
            .build()
        app = FentatroApplication()
        // This object only carries injected fields such as authRepository; it is not the running
        // Application, which @Config sets to android.app.Application.
        component.injectFentatroApplication(app)
        // The cast works because the built component implements the entry point, so tokenStore()
        // returns the same singleton that AuthRepository writes to.
        entryPoint = component as VoiceTranscriptionNetworkEntryPoint
    }

    @After
    fun tearDown() {
        runBlocking { entryPoint.tokenStore().clear() }
        backend.stop()
    }

    @Test
    fun loginRefreshesOnceOn401AndLogoutDropsTheSession() = runBlocking {
        val repository = app.authRepository.get()
        val tokenStore = entryPoint.tokenStore()

        // The email is padded with spaces, and the backend's lastLoginEmail shows it arrives
        // trimmed.
        val login = repository.login(" user@example.com ", PASSWORD)

        // The backend's login reply has no password-change field, and the result must still report
        // that no change is needed.
        assertFalse(login.requiresPasswordChange)
        assertEquals("access-1", tokenStore.currentAccessToken())
        assertEquals("refresh-1", tokenStore.currentRefreshToken())
        assertEquals("user@example.com", backend.lastLoginEmail)

        // The server now rejects the first access token: one refresh, then the call succeeds.
        backend.expiredAccessTokens += "access-1"
        // A separate ApiService built through AppModule on the component's authenticated client,
        // so the refresh goes through the same TokenStore the repository used.
        val api = AppModule.provideApiService(
            AppModule.provideRetrofit(entryPoint.authenticatedVoiceClient(), Gson()),
        )
        val tune = api.lastBriefTune(AuthSessionTag(tokenStore.currentSession().epoch))

        assertEquals("tune-1", tune.id)
        assertEquals(1, backend.refreshCalls)
        assertEquals(listOf("Bearer access-1", "Bearer access-2"), backend.tuneAuthorizations)
        assertEquals("access-2", tokenStore.currentAccessToken())
        assertEquals("refresh-2", tokenStore.currentRefreshToken())

        repository.logout()

        // Logout must drop both tokens, leave no pending account cleanup and make the token flow
        // emit null.
        assertNull(tokenStore.currentAccessToken())
        assertNull(tokenStore.currentRefreshToken())
        assertFalse(tokenStore.isAccountCleanupPending())
        assertNull(repository.token.first())
    }

    @Test
    fun wrongPasswordIsReportedAsWrongCredentials() {
        val repository = app.authRepository.get()
        // runBlocking wraps only the repository call, because the view-model part below needs the
        // main looper pumped from this thread.
        val failure = runBlocking { runCatching { repository.login("user@example.com", "wrong-password") } }
            .exceptionOrNull()
        assertTrue(failure is HttpException && failure.code() == 401)
        assertNull(runBlocking { entryPoint.tokenStore().currentAccessToken() })

        // The profile Provider throws if login ever asks for it, which fails the test.
        val viewModel = OnboardingViewModel(
            repository,
            Provider { error("Profile is not used by login") },
            AppPreferences(context),
            SavedStateHandle(),
        )
        viewModel.setEmail("user@example.com")
        viewModel.setPassword("wrong-password")
        viewModel.login()
        // Login runs asynchronously, so this loop pumps the main looper every 20 ms until an error
        // text appears or 10 seconds pass.
        val deadline = System.currentTimeMillis() + 10_000L
        while (viewModel.state.value.loginError == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20L)
        }

        // The view model must show the wrong-credentials message and switch loading off again.
        assertEquals("Неверный логин или пароль", viewModel.state.value.loginError)
        assertFalse(viewModel.state.value.loginLoading)
    }

    private companion object {
        const val PASSWORD = FakeAuthBackend.PASSWORD
    }
}
