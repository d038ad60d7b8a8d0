/*
 * Checks the hub path end to end against a local HTTP server. Retrofit's ApiService points at the
 * server's port and feeds HubRepository, which in turn feeds BackendAgentRepository. The test
 * loads the workspace, checks how the two feed groups map to events and counts, and then performs
 * the first card's primary action. The server appends every request to a shared list in arrival
 * order, so the test can assert on the feed call, the action call and the state call by index.
 */
package com.fentatro.app.data.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.hub.HubRepository
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The "Ермолай" hub: the feed is loaded from a local server and a card action is sent back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HubFeedTest {
    /**
     * A new server on a free port is made before each test and stopped after it, so the request
     * lists of different tests never mix.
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
    fun feedIsLoadedAndCardActionIsSent() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The saved tokens give a session, and that same session is passed to both repository
        // calls.
        val tokenStore = TokenStore(context)
        tokenStore.saveTokens("access-token", "refresh-token")
        val session = tokenStore.currentSession()
        // Retrofit requires the base URL to end in "/", so that the relative API paths resolve
        // under it.
        val api = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.port}/")
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(ApiService::class.java)
        val repository = BackendAgentRepository(HubRepository(api, tokenStore))

        val workspace = repository.loadWorkspace(
            AgentWorkspaceRequest(
                userName = "Анна",
                setupCompleted = false,
                connectedServices = emptySet(),
                communicationStyle = AgentCommunicationStyle.BUSINESS,
                automationLevel = AgentAutomationLevel.AUTOMATIC,
                scenario = AgentScenario.CALM,
            ),
            session,
        )

        assertEquals("Сводка готова, Анна", workspace.greeting)
        // The count of 2 takes in both groups' cards, and the one awaiting the user is the single
        // card that needs a decision.
        assertEquals("Получено карточек: 2. Одна требует твоего решения.", workspace.presenceLine)
        // The finished card is only counted; it appears in neither event list.
        assertEquals(emptyList<AgentEvent>(), workspace.integrationEvents)
        val event = workspace.attentionEvents.single()
        assertEquals("card-1", event.id)
        assertEquals(AgentSource.MAIL, event.source)
        assertEquals(AgentEventType.IMPORTANT_MAIL, event.type)
        assertEquals(AgentPriority.HIGH, event.priority)
        assertEquals(AgentEventStatus.WAITING_FOR_USER, event.status)
        assertEquals("Нужно подтвердить платёж", event.summary)
        assertEquals(AgentActionKind.DISCUSS, event.primaryAction?.kind)
        assertEquals(listOf(AgentActionKind.ARCHIVE), event.secondaryActions.map { it.kind })
        assertTrue(event.secondaryActions.single().requiresConfirmation)
        assertEquals("Gmail", event.chatContext.relatedData["Источник"])
        val absence = workspace.absenceSummary!!
        // There is one detail line per feed group, made of the group title and its card count.
        assertEquals(listOf("Ждут решения — 1", "Готово — 1"), absence.details)
        assertEquals(1, absence.attentionCount)
        assertEquals(1, absence.automatedCount)

        // The card's "to_chat" action has the primary style and maps to DISCUSS. The reply's
        // route, source session id and new session id fill the outcome.
        val outcome = repository.performAction(event.id, event.primaryAction!!, session)

        assertEquals(AgentActionOutcome("chat", "source-session", "chat-42", refreshRequired = true), outcome)
        assertEquals("GET /api/hub/feed", server.requests[0])
        // Each record reads "METHOD path body". A limit of 3 keeps a body that contains spaces
        // whole in the third part.
        val action = server.requests[1].split(" ", limit = 3)
        assertEquals("POST /api/hub/cards/card-1/action", "${action[0]} ${action[1]}")
        // Both sides are parsed first, so key order and whitespace do not affect the comparison.
        assertEquals(JsonParser.parseString("""{"action":"to_chat","payload":{}}"""), JsonParser.parseString(action[2]))
        // The card was awaiting the user, so it is marked as seen after the action.
        val state = server.requests[2].split(" ", limit = 3)
        assertEquals("POST /api/hub/cards/card-1/state", "${state[0]} ${state[1]}")
        assertEquals(JsonParser.parseString("""{"state":"seen"}"""), JsonParser.parseString(state[2]))
    }


}

/** A local hub backend: a feed with one card awaiting the user, its action and state calls; records each request. */
internal class HubFeedServer {
    /**
     * HttpServer runs its handlers on its own threads while the test reads the list, hence the
     * synchronized wrapper.
     */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A GET has an empty body, which leaves a trailing space; trim drops it, so the feed
            // request reads exactly "GET /api/hub/feed".
            requests += "${exchange.requestMethod} ${exchange.requestURI.path} $body".trim()
            when (exchange.requestURI.path) {
                "/api/hub/feed" -> exchange.respond(FEED_JSON)
                "/api/hub/cards/card-1/action" -> exchange.respond(ACTION_JSON)
                "/api/hub/cards/card-1/state" -> exchange.respond(STATE_JSON)
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }

    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun HttpExchange.respond(body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // The length is given in bytes, not chars, because each Cyrillic letter takes two bytes in
        // UTF-8.
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        /**
         * CARD_1 is a const, so the const FEED_JSON can embed it. STATE_JSON reuses it as well, so
         * the state reply describes the same card.
         */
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

        /**
         * This value cannot be const because replace is a call. The only "awaiting_user" in CARD_1
         * is its state, so the reply is that card marked seen.
         */
        val STATE_JSON = """{"card":${CARD_1.replace("awaiting_user", "seen")}}"""
    }
}
