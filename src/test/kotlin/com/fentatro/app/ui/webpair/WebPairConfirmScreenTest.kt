/*
 * Tests the web pairing confirm screen with a real Retrofit ApiService pointed at a JDK HttpServer
 * on loopback. The server handler records pair_code and confirmed_device from the JSON body, then
 * answers with the status the test has chosen. The fields it shares with the test are volatile,
 * because the handler runs on the server's thread. Each test sets the status before building the
 * view model, clicks confirm, waits up to 10 s for the result text, then checks the recorded body
 * and that the follow-up button runs the matching callback.
 */
package com.fentatro.app.ui.webpair

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.TokenStore
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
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

/**
 * The web pairing confirm screen sends the scanned code to a local HTTP server that plays
 * POST /api/auth/web-pair/confirm, and shows the server's answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebPairConfirmScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Registers ComponentActivity with the shadow package manager so the compose rule, which
        // this chain wraps, can launch it.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var server: HttpServer
    private lateinit var tokenStore: TokenStore

    /**
     * Written by the test thread and read by the HttpServer handler thread.
     */
    @Volatile private var status = 200
    @Volatile private var lastPairCode: String? = null
    @Volatile private var lastDevice: String? = null

    @Before
    fun setUp() {
        // Port 0 picks a free loopback port, and backlog 0 leaves the queue size to the system
        // default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/auth/web-pair/confirm") { exchange ->
            val body = exchange.requestBody.use { Gson().fromJson(it.reader(), JsonObject::class.java) }
            lastPairCode = body.get("pair_code")?.asString
            lastDevice = body.get("confirmed_device")?.asString
            // Any status other than 200 gets the error body; the expired-code test uses 410.
            if (status == 200) exchange.respond(200, """{"success":true}""")
            else exchange.respond(status, """{"error":"expired"}""")
        }
        server.start()
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext<Context>())
        // Saved tokens let the view model make its authorised call; tearDown clears them so later
        // tests start without them.
        runBlocking { tokenStore.saveTokens("access-1", "refresh-1") }
    }

    @After
    fun tearDown() {
        runBlocking { tokenStore.clear() }
        server.stop(0)
    }

    private fun viewModel(): WebPairConfirmViewModel {
        // A plain Retrofit without AppModule's OkHttp client, with the base URL built from the
        // port the server actually bound.
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        return WebPairConfirmViewModel(api, tokenStore)
    }

    @Test
    fun scannedCodeIsConfirmedAndTheScreenCloses() {
        val model = viewModel()
        var paired = false
        compose.setContent {
            WebPairConfirmScreen(
                pairingCode = "K7Q2-9XPA",
                onClose = {},
                onPaired = { paired = true },
                onScanAnother = {},
                model = model,
            )
        }
        compose.onNodeWithText("K7Q2-9XPA").assertExists()

        compose.onNodeWithText("Подтвердить").performClick()
        // The call runs off the main thread, so the test polls for the success text for up to 10
        // s.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Готово!").fetchSemanticsNodes().isNotEmpty() }

        assertEquals("K7Q2-9XPA", lastPairCode)
        // The screen is given only the code; "android" is the device value the view model puts in
        // the request.
        assertEquals("android", lastDevice)
        compose.onNodeWithText("Закрыть").performClick()
        // runOnIdle lets the click handler finish before the flag is read.
        compose.runOnIdle { assertTrue(paired) }
    }

    @Test
    fun expiredCodeOffersAnotherScan() {
        // Set before the click, so the handler answers 410 with the error body.
        status = 410
        val model = viewModel()
        var scanAgain = false
        compose.setContent {
            WebPairConfirmScreen(
                pairingCode = "OLD-CODE",
                onClose = {},
                onPaired = {},
                onScanAnother = { scanAgain = true },
                model = model,
            )
        }

        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Код устарел").fetchSemanticsNodes().isNotEmpty() }

        assertEquals("OLD-CODE", lastPairCode)
        compose.onNodeWithText("Сосканировать снова").performClick()
        compose.runOnIdle { assertTrue(scanAgain) }
    }

    /**
     * Headers must be sent before the body is written. The length is the byte count, not the
     * character count, and use closes the stream, which ends the exchange.
     */
    private fun HttpExchange.respond(code: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
