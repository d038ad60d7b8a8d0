/*
 * Renders BriefScreen with a BriefViewModel whose BriefEngineService is wired by hand. Its parts
 * are a Retrofit ApiService aimed at a local HttpServer, repositories over an in-memory Room
 * database, and a TokenStore holding saved tokens. Robolectric runs a plain Application, so none
 * of the app's own application setup takes part. The server answers /api/brief/today with the
 * fixed BRIEF_JSON. The test polls the composition, idling the main looper on each poll, until the
 * card's title appears, and then checks its body.
 */
package com.fentatro.app.ui.brief

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PendingMemoryFileDeletionStore
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.data.profile.ProfileRepository
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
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

/** Today's brief from a local server is shown on the reports screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BriefScreenTest {
    /**
     * Not annotated as a rule itself. It runs only inside the chain below, so the watcher
     * registers ComponentActivity before this rule launches it.
     */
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
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built when the test instance is constructed. JUnit makes a new instance per test method, so
     * each test gets a fresh in-memory database, which stop() closes.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port. The Retrofit base URL later reads the chosen
        // port from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/brief/today") { exchange ->
            val bytes = BRIEF_JSON.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stop() {
        server.stop(0)
        database.close()
    }

    @Test
    fun todaysBriefIsShown() {
        val tokenStore = TokenStore(context)
        runBlocking { tokenStore.saveTokens("access-token", "refresh-token") }
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(ApiService::class.java)
        // The same in-memory database's profileDao feeds both ProfileRepository and the engine,
        // and the same TokenStore goes to every part that takes one.
        val engine = BriefEngineService(
            api,
            ProfileRepository(database.profileDao(), Gson(), tokenStore, AccountDataMutationGate()),
            MemoryRepository(context, api, tokenStore, PendingMemoryFileDeletionStore(context, Gson()), NetworkMonitor(context)),
            database.profileDao(),
            tokenStore,
        )
        val model = BriefViewModel(engine)

        compose.setContent { BriefScreen(onBack = {}, model = model) }

        // The main looper is paused under Robolectric, so each poll idles it to run posted work,
        // such as state updates from the loaded brief, before searching for the title.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Созвон с заказчиком в 11:00").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Подготовь список вопросов по смете.").assertExists()
    }


    private companion object {
        /**
         * Holds a single card in the today section. Its title and body are the two strings the
         * test looks for on screen.
         */
        const val BRIEF_JSON = """
            {"briefId":"brief-1","localDate":"2026-12-16","quietDay":false,"cards":[
              {"id":"card-1","section":"today","importance":90,"title":"Созвон с заказчиком в 11:00",
               "body":"Подготовь список вопросов по смете.","freshness":"fresh",
               "actions":[{"kind":"mark_done","cardId":"card-1"}]}
            ]}
        """
    }
}
