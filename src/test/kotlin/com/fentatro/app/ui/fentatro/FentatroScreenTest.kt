/*
 * Runs FentatroScreen under Robolectric against a local HubFeedServer. A Retrofit ApiService aimed
 * at the server's port backs a hand-built FentatroViewModel, while weather and currency get an
 * OkHttp client whose every call fails. The test waits for a hub card to appear and taps its
 * action. It checks both the navigation callback that fires and the POST the server recorded. Once
 * the card is no longer busy, it double-taps and expects exactly one more navigation. A new server
 * is started before each test and stopped after it, and tokens are saved before the view model is
 * built.
 */
package com.fentatro.app.ui.fentatro

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.agent.HubFeedServer
import com.fentatro.app.data.agent.BackendAgentRepository
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.UserDto
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.OnboardingProgressStore
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.chat.entities.ProfileDao
import com.fentatro.app.data.currency.CurrencyRepository
import com.fentatro.app.data.hub.HubRepository
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.data.news.NewsArticleRepository
import com.fentatro.app.data.news.NewsRepository
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.domain.health.HealthConnectService
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The "Ермолай" tab shows the hub feed from a local server and sends a card action back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FentatroScreenTest {
    /**
     * Not annotated as a rule itself: it runs inside rules, so the activity is registered before
     * this rule starts it.
     */
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule starts because the chain puts this watcher outside it.
        // Without the registration, the rule could not start its ComponentActivity.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Set in startServer and stopped in stopServer around each test. The test reads its port for
     * the base URL and its requests for the final check.
     */
    private lateinit var server: HubFeedServer

    @Before
    fun startServer() {
        server = HubFeedServer()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun showsTheHubFeedAndSendsACardAction() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Tokens and the user are saved inside runBlocking so they are stored before any
        // repository sharing this store is built or reads it.
        val tokenStore = TokenStore(context)
        runBlocking {
            tokenStore.saveTokens("access-token", "refresh-token")
            tokenStore.saveUser(UserDto(id = "user-1", email = "anna@example.com", displayName = "Анна"))
        }
        // Retrofit requires a base URL that ends in '/', hence the trailing slash after the port.
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.port}/")
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(ApiService::class.java)
        // No outside network here: weather and currency fail at once instead of waiting.
        val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
        val appPreferences = AppPreferences(context)
        // Every dependency is built by hand. Only the hub and mail repositories reach the local
        // server, through api, and the rest use offline, empty or local sources.
        val viewModel = FentatroViewModel(
            BackendAgentRepository(HubRepository(api, tokenStore)),
            appPreferences,
            ProfileRepository(emptyProfileDao(), Gson(), tokenStore, AccountDataMutationGate()),
            WeatherRepository(offline, Gson()),
            CurrencyRepository(offline, { Instant.now() }),
            NewsRepository({ null }, tokenStore),
            NewsArticleRepository(),
            tokenStore,
            OnboardingProgressStore(context, tokenStore),
            CalendarRepository(context, appPreferences),
            HealthConnectService(context),
            MailRepository(api, tokenStore, context),
        )
        // The brief audio button asks hiltViewModel() for its model; a plain owner that already
        // holds one hands it out without Hilt.
        val owner = object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
        // Created now so the owner's store already holds a BriefAudioViewModel when the screen
        // asks for one. The factory is used only for this first creation, and later lookups get
        // the stored instance.
        ViewModelProvider(owner, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = BriefAudioViewModel(api, context) as T
        })[BriefAudioViewModel::class.java]
        // Synchronized because callbacks add to it while wait conditions and asserts read it.
        val opened = Collections.synchronizedList(mutableListOf<String>())

        compose.setContent {
            // Providing owner makes the screen's view model lookup find the instance created
            // above.
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                FentatroScreen(
                    onOpenSession = { opened += "session:$it" },
                    onOpenBrief = { opened += "brief" },
                    onOpenAlerts = { opened += "alerts" },
                    onOpenLoops = { opened += "loops" },
                    onOpenCalendar = { opened += "calendar" },
                    onOpenChatPreset = { opened += "preset" },
                    onOpenSettings = { opened += "settings" },
                    onOpenAccount = { opened += "account" },
                    onOpenAgentChat = { opened += "chat:${it.eventId}" },
                    bottomBarVisible = false,
                    windowGeometryStable = { true },
                    viewModel = viewModel,
                )
            }
        }

        // The card's text appears only after the feed request to the local server returns. The
        // wait is capped at 15 seconds.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Нужно подтвердить платёж").fetchSemanticsNodes().isNotEmpty()
        }
        // Scrolls first because the card's button may lie outside the visible part of the list.
        compose.onNodeWithText("Обсудить").performScrollTo().performClick()
        // The reply resumes on the main looper, which a plain condition does not run.
        compose.waitUntil(15_000) {
            // Idling the main looper runs any posted work, including the reply's continuation,
            // before the list is checked.
            shadowOf(Looper.getMainLooper()).idle()
            opened.isNotEmpty()
        }

        // The action leads to exactly one onOpenSession call with session chat-42, and no other
        // callback fires.
        assertEquals(listOf("session:chat-42"), opened.toList())
        // On failure, the message lists every recorded request, for when no POST to card-1's
        // action endpoint is found.
        assertTrue(server.requests.toList().toString(), server.requests.any { it.startsWith("POST /api/hub/cards/card-1/action") })

        // Once that action has ended, a quick double tap sends it once: the second tap finds the card busy.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The double tap below must start from a card that is not busy, so the first action
            // has to be cleared from busyEventIds first.
            viewModel.state.value.busyEventIds.isEmpty()
        }
        // Both clicks are sent in one touch-input block with no wait between them.
        compose.onNodeWithText("Обсудить").performScrollTo().performTouchInput { click(); click() }
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            opened.size > 1
        }
        // Runs the looper 50 times with 20 ms pauses, about one second in all. A duplicate action
        // would have time to add a third entry before the final check.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Exactly two entries: the first action and a single one from the double tap.
        assertEquals(listOf("session:chat-42", "session:chat-42"), opened.toList())
    }

    /** A profile table with no row: the profile reads as the default one. */
    private fun emptyProfileDao(): ProfileDao =
        Proxy.newProxyInstance(ProfileDao::class.java.classLoader, arrayOf(ProfileDao::class.java)) { _, method, _ ->
            when (method.name) {
                "observeProfile" -> flowOf(null)
                "hashCode" -> 0
                "equals" -> false
                "toString" -> "ProfileDao"
                else -> null
            }
        } as ProfileDao
}
