/*
 * A loopback HttpServer is started once for the class. It answers POST /api/auth/login, records
 * every email it receives in logins, and its address is put in the fentatro.standin property.
 * Before each test a Hilt component and app are built by hand, and viewModel() makes an
 * OnboardingViewModel from the app's AuthRepository and a second argument that throws when called.
 * Each test composes OnboardingScreen, types or restores credentials, submits, and checks both the
 * screen reached and what the server recorded. tearDown clears the token store so a token stored
 * by one test does not carry into the next.
 */
package com.fentatro.app.ui.onboarding

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.DaggerFentatroApplication_HiltComponents_SingletonC
import com.fentatro.app.FentatroApplication
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.ui.chat.VoiceTranscriptionNetworkEntryPoint
import com.fentatro.app.ui.onboarding.screens.LOGIN_EMAIL_TAG
import com.fentatro.app.ui.onboarding.screens.LOGIN_PASSWORD_TAG
import com.fentatro.app.ui.onboarding.screens.LOGIN_SUBMIT_TAG
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dagger.hilt.android.internal.modules.ApplicationContextModule
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Signs in on the onboarding screen through the app's own AuthRepository against a local HTTP
 * server that plays POST /api/auth/login (the stand-in setting sends the API host's traffic there).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OnboardingScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Registers ComponentActivity before the compose rule inside the chain starts, so the test
        // activity exists in time.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Rebuilt in every setUp; its authRepository is what viewModel() passes to
     * OnboardingViewModel.
     */
    private lateinit var app: FentatroApplication
    private lateinit var entryPoint: VoiceTranscriptionNetworkEntryPoint

    @Before
    fun setUp() {
        // logins is shared by the whole class, so it is emptied before each test counts only the
        // requests it caused.
        logins.clear()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Built with only the application context module, because the test runs on a plain
        // Application rather than a Hilt test application.
        val component = DaggerFentatroApplication_HiltComponents_SingletonC.builder()
            .applicationContextModule(ApplicationContextModule(context))
            .build()
        app = FentatroApplication()
        component.injectFentatroApplication(app)
        // The cast succeeds only because the generated component implements
        // VoiceTranscriptionNetworkEntryPoint; it gives the tests the app's token store.
        entryPoint = component as VoiceTranscriptionNetworkEntryPoint
    }

    @After
    fun tearDown() {
        // runBlocking waits until the stored tokens are gone before the next test starts.
        runBlocking { entryPoint.tokenStore().clear() }
    }

    /**
     * The lambda passed second throws whenever it is called, which is how
     * aProfileThatCannotBeSavedKeepsTheBriefingStep gets its completion error; the default handle
     * starts the form empty.
     */
    private fun viewModel(saved: SavedStateHandle = SavedStateHandle()) = OnboardingViewModel(
        app.authRepository.get(),
        { error("Profile is not saved in these tests") },
        AppPreferences(ApplicationProvider.getApplicationContext()),
        saved,
    )

    @Test
    fun signingInLeadsToTheProfileStep() {
        val model = viewModel()
        compose.setContent { OnboardingScreen(isAuthorized = false, onAuthenticated = {}, viewModel = model) }
        // The form shows before the stored sign-in state is read.
        compose.waitUntil(10_000) { model.startupState.value != null }

        compose.onNodeWithTag(LOGIN_EMAIL_TAG).performTextInput("user@example.com")
        compose.onNodeWithTag(LOGIN_PASSWORD_TAG).performTextInput(PASSWORD)
        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).performScrollTo().performClick()
        // The interests question appears only once the login answer has been handled and the
        // profile step is shown; the wait gives up after 10,000 ms.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Что тебе интересно?").fetchSemanticsNodes().isNotEmpty()
        }

        // The server saw exactly one login attempt, carrying the typed email.
        assertEquals(listOf("user@example.com"), logins)
        // The access token from the server's 200 body is the one now stored.
        assertEquals("access-1", runBlocking { entryPoint.tokenStore().currentAccessToken() })
    }

    @Test
    fun aFormRestoredAfterProcessDeathSignsIn() {
        // The saved-state keys fill the form as if it had been restored after the process died, so
        // nothing is typed before submitting.
        val model = viewModel(SavedStateHandle(mapOf("login_email" to "user@example.com", "login_password" to PASSWORD)))
        compose.setContent { OnboardingScreen(isAuthorized = false, onAuthenticated = {}, viewModel = model) }
        compose.waitUntil(10_000) { model.startupState.value != null }

        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).performScrollTo().performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Что тебе интересно?").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(listOf("user@example.com"), logins)
    }

    @Test
    fun aProfileThatCannotBeSavedKeepsTheBriefingStep() {
        // Signs in and fills the profile exactly as a normal first run would, up to the final
        // step.
        val model = viewModel()
        var entered = false
        // entered records whether onAuthenticated ever runs; it must stay false when the save
        // fails.
        compose.setContent { OnboardingScreen(isAuthorized = false, onAuthenticated = { entered = true }, viewModel = model) }
        compose.waitUntil(10_000) { model.startupState.value != null }
        compose.onNodeWithTag(LOGIN_EMAIL_TAG).performTextInput("user@example.com")
        compose.onNodeWithTag(LOGIN_PASSWORD_TAG).performTextInput(PASSWORD)
        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Что тебе интересно?").fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Анна")
        compose.onNode(hasSetTextAction() and hasText("Город")).performTextInput("Москва")
        // Scrolled to first because the interest option may lie below the visible part of the
        // profile step.
        compose.onAllNodesWithText("Еда и продукты")[0].performScrollTo().performClick()
        compose.onAllNodesWithText("Продолжить")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Под твоим контролем").fetchSemanticsNodes().isNotEmpty() }
        // The second "Продолжить" finishes onboarding; with the throwing lambda from viewModel(),
        // that attempt is expected to set the completion error awaited next.
        compose.onAllNodesWithText("Продолжить")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { model.state.value.onboardingCompletionError != null }
        // The briefing step is still shown exactly once, so the failed save kept the user on it.
        assertEquals(1, compose.onAllNodesWithText("Под твоим контролем").fetchSemanticsNodes().size)
        // onAuthenticated never ran, so a failed save does not let the user into the app.
        assertEquals(false, entered)
    }

    @Test
    fun anEmptyPasswordSendsNothing() {
        val model = viewModel()
        compose.setContent { OnboardingScreen(isAuthorized = false, onAuthenticated = {}, viewModel = model) }

        compose.onNodeWithTag(LOGIN_EMAIL_TAG).performTextInput("user@example.com")
        // assertIsNotEnabled returns the same node, so the click still reaches the disabled
        // button; this test does not wait for startupState first.
        compose.onNodeWithTag(LOGIN_SUBMIT_TAG).performScrollTo().assertIsNotEnabled().performClick()
        compose.waitForIdle()

        // The server recorded no login attempt at all.
        assertEquals(emptyList<String>(), logins)
        // No access token was stored either.
        assertNull(runBlocking { entryPoint.tokenStore().currentAccessToken() })
    }

    companion object {
        private const val PASSWORD = "right-password"
        private const val STAND_IN_PROPERTY = "fentatro.standin"
        /**
         * Synchronized because the server's handler thread appends to it while the test thread
         * reads and clears it.
         */
        private val logins: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        /**
         * Assigned in startServer and stopped in stopServer; one server serves every test in the
         * class.
         */
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Port 0 picks a free port on the loopback address, and a backlog of 0 leaves the
            // queue length to the system default.
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            // Runs on the server's own thread, not the test thread.
            server.createContext("/api/auth/login") { exchange ->
                val body = exchange.requestBody.use { Gson().fromJson(it.reader(), JsonObject::class.java) }
                // A missing email field becomes an empty string, which is still recorded and then
                // gets 401 below.
                val email = body.get("email")?.asString.orEmpty()
                logins += email
                if (email == "user@example.com" && body.get("password")?.asString == PASSWORD) {
                    exchange.respond(
                        200,
                        """{"accessToken":"access-1","refreshToken":"refresh-1",""" +
                            """"user":{"id":"u-1","email":"user@example.com","displayName":"Тест"}}""",
                    )
                } else {
                    // Every other combination of email and password gets this error body.
                    exchange.respond(401, """{"error":"invalid_credentials"}""")
                }
            }
            // HttpServer sends each request to the longest matching context path, so login
            // requests still reach the handler above while every other path gets 404.
            server.createContext("/") { exchange -> exchange.respond(404, "{}") }
            server.start()
            // The property carries the port actually bound, read back from server.address.
            System.setProperty(STAND_IN_PROPERTY, "http://127.0.0.1:${server.address.port}")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // Cleared before the server stops, so no later test class picks up this server's
            // address.
            System.clearProperty(STAND_IN_PROPERTY)
            server.stop(0)
        }

        private fun HttpExchange.respond(code: Int, json: String) {
            // Kotlin's toByteArray encodes as UTF-8, so the length counts bytes rather than
            // characters, which matters for the Cyrillic display name in the login reply.
            val bytes = json.toByteArray()
            responseHeaders.add("Content-Type", "application/json")
            // Headers, including the exact body length, must be sent before the body is written;
            // closing the body stream then completes the exchange.
            sendResponseHeaders(code, bytes.size.toLong())
            responseBody.use { it.write(bytes) }
        }
    }
}
