package com.fentatro.app.ui.fentatro

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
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
import com.fentatro.app.data.news.NewsArticleRepository
import com.fentatro.app.data.news.NewsRepository
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.data.weather.WeatherRepository
import com.fentatro.app.domain.health.HealthConnectService
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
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
import retrofit2.Converter
import retrofit2.Retrofit

/** The "Ермолай" tab shows the hub feed from a local server and sends a card action back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FentatroScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var server: HttpServer
    private val requests = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests += "${exchange.requestMethod} ${exchange.requestURI.path} $body".trim()
            when (exchange.requestURI.path) {
                "/api/hub/feed" -> exchange.respond(FEED_JSON)
                "/api/hub/cards/card-1/action" -> exchange.respond(ACTION_JSON)
                "/api/hub/cards/card-1/state" -> exchange.respond(STATE_JSON)
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun showsTheHubFeedAndSendsACardAction() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val tokenStore = TokenStore(context)
        runBlocking {
            tokenStore.saveTokens("access-token", "refresh-token")
            tokenStore.saveUser(UserDto(id = "user-1", email = "anna@example.com", displayName = "Анна"))
        }
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory(Gson()))
            .build()
            .create(ApiService::class.java)
        // No outside network here: weather and currency fail at once instead of waiting.
        val offline = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
        val appPreferences = AppPreferences(context)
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
        )
        // The brief audio button asks hiltViewModel() for its model; a plain owner that already
        // holds one hands it out without Hilt.
        val owner = object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
        ViewModelProvider(owner, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = BriefAudioViewModel(api, context) as T
        })[BriefAudioViewModel::class.java]
        val opened = Collections.synchronizedList(mutableListOf<String>())

        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                FentatroScreen(
                    onOpenSession = { opened += "session:$it" },
                    onOpenBrief = { opened += "brief" },
                    onOpenAlerts = { opened += "alerts" },
                    onOpenLoops = { opened += "loops" },
                    onOpenCalendar = { opened += "calendar" },
                    onOpenChatPreset = { opened += "preset" },
                    onOpenSettings = { opened += "settings" },
                    onOpenAgentChat = { opened += "chat:${it.eventId}" },
                    bottomBarVisible = false,
                    windowGeometryStable = { true },
                    viewModel = viewModel,
                )
            }
        }

        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Нужно подтвердить платёж").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Обсудить").performClick()
        // The reply resumes on the main looper, which a plain condition does not run.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            opened.isNotEmpty()
        }

        assertEquals(listOf("session:chat-42"), opened.toList())
        assertTrue(requests.toList().toString(), requests.any { it.startsWith("POST /api/hub/cards/card-1/action") })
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

    /** Gson bodies for Retrofit, as the app's converter reads and writes them. */
    private class GsonConverterFactory(private val gson: Gson) : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit,
        ): Converter<ResponseBody, *> = Converter<ResponseBody, Any?> { body ->
            body.use { gson.fromJson<Any?>(it.charStream(), type) }
        }

        override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>,
            retrofit: Retrofit,
        ): Converter<*, RequestBody> = Converter<Any?, RequestBody> { value ->
            gson.toJson(value, type).toRequestBody("application/json; charset=utf-8".toMediaType())
        }
    }

    private fun HttpExchange.respond(body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val CARD_1 = """
            {"id":"card-1","kind":"decision","title":"Письмо от банка","body":"Нужно подтвердить платёж",
             "source":{"type":"gmail","label":"Gmail","session_id":"source-session"},"state":"awaiting_user",
             "priority":70,"created_at":"2026-12-16T07:00:00Z",
             "actions":[{"id":"to_chat","label":"Обсудить","style":"primary","confirm":"none"},
                        {"id":"archive","label":"В архив","style":"secondary","confirm":"simple"}]}
        """

        const val FEED_JSON = """
            {"groups":[
              {"key":"awaiting_user","title":"Ждут решения","cards":[$CARD_1]},
              {"key":"done","title":"Готово","cards":[
                {"id":"card-2","kind":"task_result","title":"Отчёт готов","body":"Сводка за неделю",
                 "source":{"type":"document","label":"Документы"},"state":"done","priority":20,
                 "created_at":"2026-12-16T06:00:00Z","actions":[{"id":"open","label":"Открыть"}]}]}
            ]}
        """

        const val ACTION_JSON = """
            {"ok":true,"metadata":{"card_id":"card-1","route":"chat",
             "source":{"type":"gmail","label":"Gmail","session_id":"source-session"}},
             "session":{"id":"chat-42","title":"Письмо от банка","created_at":"2026-12-16T07:05:00Z"}}
        """

        val STATE_JSON = """{"card":${CARD_1.replace("awaiting_user", "seen")}}"""
    }
}
