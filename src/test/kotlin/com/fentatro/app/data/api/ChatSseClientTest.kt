/*
 * Runs ChatSseClient, built on the app's own API OkHttp client, against an in-process HttpServer
 * on the loopback interface. Its handler records each request and then replies with whatever the
 * current test put in streamResponse. setUp starts the server, points the system property named by
 * STAND_IN_PROPERTY at its port, stores a signed-in token pair and only then builds the client,
 * and tearDown undoes all three. Each test sets streamResponse, collects the whole flow with
 * toList and checks the chunk sequence; the first test also checks the single recorded request.
 */
package com.fentatro.app.data.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.auth.AuthEventBus
import com.fentatro.app.data.auth.RefreshAuthenticator
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.di.apiOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * ChatSseClient on the app's API client against a local SSE server: the request reaches
 * /api/chat/stream (not a doubled slash) with the event-stream headers, the streamed frames come
 * back as chunks, and a failed or broken stream ends with one recoverable error.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatSseClientTest {
    private val gson = Gson()
    /**
     * Filled on the server's handler thread and read on the test thread, hence the synchronized
     * wrapper.
     */
    private val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
    /**
     * Volatile so the handler thread sees the reply a test assigns just before calling send; the
     * default reply writes nothing.
     */
    @Volatile private var streamResponse: (HttpExchange) -> Unit = {}
    private lateinit var server: HttpServer
    private lateinit var tokenStore: TokenStore
    private lateinit var client: ChatSseClient

    private data class RecordedRequest(val path: String, val accept: String?, val clientType: String?, val body: JsonObject)

    @Before
    fun setUp() {
        /**
         * Port 0 lets the system pick a free port, which is read back through server.address when
         * the property is set.
         */
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        /**
         * One context for every path, so a request to a path with a doubled slash is still
         * recorded and then fails the path check rather than going unanswered.
         */
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.use { gson.fromJson(it.reader(), JsonObject::class.java) } ?: JsonObject()
            requests += RecordedRequest(
                path = exchange.requestURI.path,
                accept = exchange.requestHeaders.getFirst("Accept"),
                clientType = exchange.requestHeaders.getFirst("X-Client-Type"),
                body = body,
            )
            streamResponse(exchange)
        }
        server.start()
        System.setProperty(STAND_IN_PROPERTY, "http://127.0.0.1:${server.address.port}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        tokenStore = TokenStore(context)
        /**
         * Tokens are saved before the client exists, and tearDown clears them so they don't carry
         * into the next test.
         */
        runBlocking { tokenStore.saveTokens("access-1", "refresh-1") }
        val okHttp = apiOkHttpClient(tokenStore, RefreshAuthenticator(tokenStore, AuthEventBus(), gson))
        client = ChatSseClient(okHttp, gson)
    }

    @After
    fun tearDown() {
        runBlocking { tokenStore.clear() }
        System.clearProperty(STAND_IN_PROPERTY)
        server.stop(0)
    }

    @Test
    fun theStreamedReplyArrivesAsChunks() = runBlocking {
        streamResponse = { exchange ->
            exchange.sse(
                """{"type":"chunk","content":"Привет"}""",
                """{"type":"chunk","content":", мир"}""",
                """{"type":"tool_call","tool_call":{"tool_id":"t-1","name":"health_summary","args":{"period":"today"}}}""",
                """{"type":"done","sessionId":"s-1","sessionTitle":"Тест"}""",
            )
        }

        val chunks = client.send(ChatSendRequest(sessionId = null, message = "Привет"), tokenStore.currentSession()).toList()

        // The two chunk frames become Delta values in order, the tool_call frame keeps its nested
        // args as a map, and done carries the session id and title with a null third field.
        assertEquals(
            listOf(
                ChatStreamChunk.Delta("Привет"),
                ChatStreamChunk.Delta(", мир"),
                ChatStreamChunk.ToolCall("t-1", "health_summary", mapOf("period" to "today")),
                ChatStreamChunk.Done("s-1", "Тест", null),
            ),
            chunks,
        )
        // single() also fails if the client sent more than one request, for example by retrying.
        val request = requests.single()
        assertEquals("/api/chat/stream", request.path)
        assertEquals("text/event-stream", request.accept)
        assertEquals("android", request.clientType)
        assertEquals("Привет", request.body.get("message").asString)
    }

    @Test
    fun aServerFailureEndsWithOneRecoverableError() = runBlocking {
        streamResponse = { exchange -> exchange.respond(503, """{"error":"unavailable"}""") }

        val chunks = client.send(ChatSendRequest(sessionId = "s-1", message = "Ещё раз"), tokenStore.currentSession()).toList()

        // A 503 before any frame must give exactly one chunk: an Error marked as rejected before
        // the stream began.
        val error = chunks.single() as ChatStreamChunk.Error
        assertTrue(error.recoverable)
        assertTrue(error.requestRejectedBeforeStream)
    }

    @Test
    fun aStreamCutBeforeItsEndEndsWithARecoverableError() = runBlocking {
        // The body closes after one frame with no done frame, so the flow must end with an error
        // right after the delta.
        streamResponse = { exchange -> exchange.sse("""{"type":"chunk","content":"Нача"}""") }

        val chunks = client.send(ChatSendRequest(sessionId = "s-1", message = "Расскажи"), tokenStore.currentSession()).toList()

        assertEquals(ChatStreamChunk.Delta("Нача"), chunks.first())
        val error = chunks.last() as ChatStreamChunk.Error
        assertTrue(error.recoverable)
        // A count of two rules out extra errors or chunks between the delta and the error.
        assertEquals(2, chunks.size)
    }

    @Test
    fun aTokenWithNullContentIsSkippedAndTheReplyGoesOn() = runBlocking {
        // A token frame with null content yields nothing, and a token with text yields a Delta
        // just as chunk does. A done frame with no fields gives Done with all three values null.
        streamResponse = { exchange ->
            exchange.sse(
                """{"type":"token","content":null}""",
                """{"type":"token","content":"Ответ"}""",
                """{"type":"done"}""",
            )
        }

        val chunks = client.send(ChatSendRequest(sessionId = "s-1", message = "Привет"), tokenStore.currentSession()).toList()

        assertEquals(listOf(ChatStreamChunk.Delta("Ответ"), ChatStreamChunk.Done(null, null, null)), chunks)
    }

    private fun HttpExchange.sse(vararg frames: String) {
        responseHeaders.add("Content-Type", "text/event-stream")
        // Length 0 tells HttpServer to send the body chunked with no fixed size, so frames can be
        // written one by one; closing the body in use ends the stream.
        sendResponseHeaders(200, 0)
        responseBody.use { body ->
            frames.forEach { frame -> body.write("data: $frame\n\n".toByteArray()) }
        }
    }

    private fun HttpExchange.respond(code: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        // Sends the exact byte length with a JSON Content-Type, for a plain non-streaming reply.
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val STAND_IN_PROPERTY = "fentatro.standin"
    }
}
