/*
 * Builds by hand the objects the settings and memory view models need, so that one TokenStore, one
 * OkHttp client, one Retrofit ApiService and one Room database are shared by every repository made
 * here. Property initialisers run top to bottom, so each repository can only take fields declared
 * above it. settingsViewModel and memoryViewModel build a new view model on every call over these
 * shared fields, which means a session written by signIn is seen by each of them. A test calls
 * close when done to close the database and clear the stored tokens. awaitCondition is the polling
 * helper tests use to wait for work that resumes on Main.
 */
package com.fentatro.app.ui.settings

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.api.LoginRequest
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.AuthEventBus
import com.fentatro.app.data.auth.AuthRepository
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.OnboardingProgressStore
import com.fentatro.app.data.auth.RefreshAuthenticator
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.dailyq.DailyQuestionService
import com.fentatro.app.data.integrations.IntegrationSuggestionRepository
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.loops.OpenLoopRepository
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PendingMemoryFileDeletionStore
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.profile.ProfileAvatarRepository
import com.fentatro.app.data.profile.ProfileAvatarStorage
import com.fentatro.app.data.profile.ProfileIdentityRepository
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.di.AppModule
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.push.PushRegistrationManager
import com.fentatro.app.ui.memory.MemoryViewModel
import com.google.gson.Gson
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The singletons the settings and memory screens need, wired by hand the way the Hilt graph wires
 * them, on the API clients of AppModule (which the `fentatro.standin` setting sends to the
 * stand-in backend).
 */
class ScreenTestGraph(val context: Context) {
    /**
     * Gson comes from AppModule, so JSON mapping here is the same as in the app's own clients.
     */
    val gson: Gson = AppModule.provideGson()
    val tokenStore = TokenStore(context)
    private val authEventBus = AuthEventBus()
    /**
     * The authenticator is given the same tokenStore and authEventBus that AuthRepository receives
     * below, so token state and auth events meet in one place.
     */
    private val okHttp = AppModule.provideOkHttp(tokenStore, RefreshAuthenticator(tokenStore, authEventBus, gson))
    val api: ApiService = AppModule.provideApiService(AppModule.provideRetrofit(okHttp, gson))
    /**
     * Each ScreenTestGraph opens its own database handle, which close releases.
     */
    val database: AppDatabase = AppModule.provideDatabase(context)
    val appPreferences = AppPreferences(context)
    /**
     * One gate instance is shared by ProfileRepository here and IntegrationSuggestionRepository in
     * memoryViewModel.
     */
    private val gate = AccountDataMutationGate()
    val profileRepository = ProfileRepository(database.profileDao(), gson, tokenStore, gate)
    /**
     * Declared after profileRepository because it takes it; moving it above would hand it a field
     * that is still null.
     */
    private val profileIdentityRepository = ProfileIdentityRepository(api, tokenStore, profileRepository)
    val memoryRepository = MemoryRepository(
        context,
        api,
        tokenStore,
        PendingMemoryFileDeletionStore(context, gson),
        NetworkMonitor(context),
    )
    val chatRepository = ChatRepository(
        api,
        ChatSseClient(AppModule.provideSseOkHttp(okHttp), gson),
        database.chatDao(),
        gson,
        tokenStore,
        UploadedMediaStore(context, gson),
        HiddenMediaStore(context),
        MediaTrashStore(context, gson),
    )
    private val profileAvatarRepository = ProfileAvatarRepository(
        api,
        tokenStore,
        appPreferences,
        ProfileAvatarStorage(context),
        profileIdentityRepository,
    )
    /**
     * The Providers resolve their objects only when asked; the third throws IllegalStateException
     * through error(), so any AuthRepository path that needs it fails the test with that message.
     */
    val authRepository = AuthRepository(
        tokenStore,
        OnboardingProgressStore(context, tokenStore),
        Provider { api },
        authEventBus,
        Provider { PushRegistrationManager(context, api, tokenStore) },
        Provider { error("Not used by these screens") },
        Provider { memoryRepository },
        Provider { profileAvatarRepository },
    )

    /**
     * Only the fields above are shared between calls; MailRepository, BriefEngineService,
     * OpenLoopRepository and the others here are new for each view model.
     */
    fun settingsViewModel() = SettingsViewModel(
        authRepository,
        tokenStore,
        chatRepository,
        MailRepository(api, tokenStore, context),
        api,
        BriefEngineService(api, profileRepository, memoryRepository, database.profileDao(), tokenStore),
        appPreferences,
        OpenLoopRepository(database.openLoopDao()),
        DailyQuestionService(database.dailyQuestionDao(), profileRepository, memoryRepository),
        HealthConnectService(context),
        profileRepository,
        profileIdentityRepository,
        WeatherRepository(AppModule.provideWeatherOkHttp(), gson),
        profileAvatarRepository,
        StudyRepository(database.studyDao(), tokenStore, gson),
    )

    fun memoryViewModel() = MemoryViewModel(
        memoryRepository,
        chatRepository,
        context,
        profileRepository,
        IntegrationSuggestionRepository(database.profileDao(), tokenStore, gate),
        OpenLoopRepository(database.openLoopDao()),
        tokenStore,
    )

    /** Signs in against the stand-in the way AuthRepository.login stores the session. */
    fun signIn(email: String, password: String) = runBlocking {
        // Calls the login endpoint directly, without going through AuthRepository. Calling signIn
        // again with another account overwrites the tokens and user in tokenStore, which is how
        // tests switch accounts in the middle of a load.
        val response = api.login(LoginRequest(email, password))
        tokenStore.saveTokens(response.accessToken, response.refreshToken)
        tokenStore.saveUser(response.user, email)
    }

    /**
     * Wraps the epoch of the session signed in right now, so an API call made with this tag
     * belongs to that session.
     */
    fun sessionTag(): AuthSessionTag = runBlocking { AuthSessionTag(tokenStore.currentSession().epoch) }

    fun close() {
        // The database is closed before the tokens are cleared, and the tokens are cleared so the
        // next test starts signed out.
        database.close()
        runBlocking { tokenStore.clear() }
    }
}

/**
 * Waits for [condition] while running the main looper: the view models resume on Main after each
 * network or DataStore call, and under Robolectric nothing else runs those continuations.
 */
fun ComposeContentTestRule.awaitCondition(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // The deadline is wall-clock time. The condition is checked first, so one that already holds
    // returns without idling at all. With the default of 10_000, an AssertionError is thrown on
    // the first check made after 10 s have passed while the condition is still false.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met in $timeoutMillis ms")
        // Each round settles Compose, drains the main looper so pending continuations run, then
        // sleeps 20 ms so network threads can progress.
        waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
