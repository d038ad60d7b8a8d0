/*
 * Drives MemoryRepository against an in-process HTTP server that fakes the memory API, so the test
 * checks both what the repository returns and which requests it sends. handle routes each request
 * by method and path over the shared facts map. The test seeds that map directly, and the server
 * changes it on confirm, add and delete. requests records every call as "METHOD path". setUp must
 * start the server before building the repository, because the base URL needs the port the server
 * was given.
 */
package com.fentatro.app.data.memory

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.chat.apiService
import com.fentatro.app.data.chat.signedInTokenStore
import com.fentatro.app.data.network.NetworkMonitor
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Facts added, confirmed from the inbox and deleted through MemoryRepository against a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MemoryRepositoryTest {
    /**
     * Bound to port 0 so the system picks a free port; stopped in tearDown.
     */
    private lateinit var server: HttpServer
    private lateinit var repository: MemoryRepository

    /** The server's facts by id; confirmed ones are active, the rest wait in the inbox. */
    private val facts = linkedMapOf<String, JsonObject>()
    /**
     * Each request as "METHOD path" with the query left out, used to check which endpoint the
     * delete reached.
     */
    private val requests = mutableListOf<String>()
    /**
     * Id counter that is pre-incremented on each add, so the first added fact gets fact-2. It also
     * fills the day digits of created_at in fact().
     */
    private var nextId = 1

    @Before
    fun setUp() = runBlocking {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        val context: Context = ApplicationProvider.getApplicationContext()
        val baseUrl = "http://127.0.0.1:${server.address.port}/"
        repository = MemoryRepository(
            context = context,
            api = apiService(baseUrl),
            tokenStore = signedInTokenStore(context),
            pendingDeletionStore = PendingMemoryFileDeletionStore(context, Gson()),
            networkMonitor = NetworkMonitor(context),
        )
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun factIsAddedConfirmedAndDeleted() = runBlocking {
        // Seeded straight into the server map as pending, so it shows up only through the inbox
        // endpoint until it is confirmed.
        facts["inbox-1"] = fact("inbox-1", "Живёт в Казани", "profile", status = "pending")

        val inbox = repository.loadInbox().getOrThrow()
        assertEquals(listOf("inbox-1"), inbox.map { it.id })
        assertEquals("Живёт в Казани", inbox.single().displayText)

        // The server flips the stored fact to active on confirm, so the next inbox load is empty
        // and the active list holds it.
        repository.confirmInbox("inbox-1").getOrThrow()
        assertTrue(repository.loadInbox().getOrThrow().isEmpty())
        assertEquals(listOf("inbox-1"), repository.loadFacts("active").getOrThrow().map { it.id })

        // The server echoes the text it receives, so the trimmed result shows the repository trims
        // the text before posting it.
        val added = repository.add("  Любит зелёный чай ", "preferences").getOrThrow()
        assertEquals("Любит зелёный чай", added.fact)
        assertEquals("preferences", added.category)
        // load() is expected to return facts of every status, since both the confirmed fact and
        // the added one appear.
        assertEquals(setOf("inbox-1", added.id), repository.load().getOrThrow().map { it.id }.toSet())

        repository.delete(added.id).getOrThrow()
        assertEquals(listOf("inbox-1"), repository.load().getOrThrow().map { it.id })
        // Confirms the delete went to the per-id facts path.
        assertTrue("DELETE /api/memory/facts/${added.id}" in requests)
    }

    /**
     * Builds a fact as the server returns it; confirmed is derived from status, so the two agree
     * when the fact is created.
     */
    private fun fact(id: String, text: String, category: String, status: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("fact", text)
        addProperty("category", category)
        addProperty("status", status)
        addProperty("confirmed", status == "active")
        addProperty("created_at", "2026-01-0${nextId}T10:00:00Z")
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        // The query may be absent; orEmpty lets the status=active check run on an empty string.
        val query = exchange.requestURI.query.orEmpty()
        requests += "$method $path"
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        // matchEntire needs the whole path to match, so the bare /api/memory/facts path does not
        // match factPath and falls through to the list and add routes.
        val inboxConfirm = Regex("/api/memory/inbox/([^/]+)/confirm").matchEntire(path)
        val factPath = Regex("/api/memory/facts/([^/]+)").matchEntire(path)
        when {
            // The inbox lists every fact that is not yet active, under the key pending.
            method == "GET" && path == "/api/memory/inbox" ->
                respond(exchange, 200, listJson("pending", facts.values.filter { it["status"].asString != "active" }))
            method == "GET" && path == "/api/memory/facts" -> {
                // Without status=active in the query every fact is returned; with it, only active
                // ones.
                val active = facts.values.filter { "status=active" !in query || it["status"].asString == "active" }
                respond(exchange, 200, listJson("facts", active))
            }
            method == "POST" && inboxConfirm != null -> {
                val fact = facts[inboxConfirm.groupValues[1]]
                if (fact == null) {
                    respond(exchange, 404, "{}")
                } else {
                    fact.addProperty("status", "active")
                    fact.addProperty("confirmed", true)
                    respond(exchange, 200, "{\"ok\":true}")
                }
            }
            method == "POST" && path == "/api/memory/facts" -> {
                val request = JsonParser.parseString(body).asJsonObject
                val id = "fact-${++nextId}"
                val created = fact(id, request["fact"].asString, request["category"].asString, status = "active")
                facts[id] = created
                // Answers 201 with the created fact wrapped under a fact key.
                respond(exchange, 201, JsonObject().apply { add("fact", created) }.toString())
            }
            method == "DELETE" && factPath != null -> {
                val removed = facts.remove(factPath.groupValues[1])
                // Removing an unknown id yields 404. A null body makes respond send no body, as
                // 204 needs.
                respond(exchange, if (removed != null) 204 else 404, null)
            }
            else -> respond(exchange, 404, "{}")
        }
    }

    /**
     * For key pending and two items this gives {"pending":[{...},{...}]}.
     */
    private fun listJson(key: String, items: List<JsonObject>): String =
        JsonObject().apply { add(key, JsonArray().apply { items.forEach(::add) }) }.toString()

    private fun respond(exchange: HttpExchange, status: Int, json: String?) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        if (json == null) {
            // A length of -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(status, -1)
        } else {
            val bytes = json.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Closing ends the exchange; on the no-body path this is the only close.
        exchange.close()
    }
}
