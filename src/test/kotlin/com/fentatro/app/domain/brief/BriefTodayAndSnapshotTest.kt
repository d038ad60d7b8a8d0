/*
 * Tests two brief features against one local HTTP server. The first loads today's brief through
 * BriefEngineService. The second uploads device snapshots through BriefSnapshotUploader under its
 * five-minute limit. setUp starts the server with a fixed brief reply and a snapshot endpoint that
 * records each request body, then points a Retrofit instance at the server's port. Each test saves
 * tokens before calling, so requests run as signed in. EmptyProfileDao holds no profile data, and
 * FixedSnapshotSource always returns the same calendar event and health numbers, so the server's
 * inputs stay fixed.
 */
package com.fentatro.app.domain.brief

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.BriefSnapshotApi
import com.fentatro.app.data.api.BriefSnapshotCalendarEvent
import com.fentatro.app.data.api.BriefSnapshotHealth
import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.chat.entities.BriefEngagementEntity
import com.fentatro.app.data.chat.entities.IntegrationSuggestionEntity
import com.fentatro.app.data.chat.entities.ProfileDao
import com.fentatro.app.data.chat.entities.UserProfileEntity
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PendingMemoryFileDeletionStore
import com.fentatro.app.data.network.NetworkMonitor
import com.fentatro.app.data.profile.ProfileRepository
import com.fentatro.app.domain.models.BriefAction
import com.fentatro.app.domain.models.BriefSection
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Today's brief is loaded from a local server, and the device snapshot is uploaded under the 5-minute limit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BriefTodayAndSnapshotTest {
    private lateinit var server: HttpServer
    /**
     * Synchronized because the server's handler thread appends while the test thread reads.
     */
    private val snapshotBodies = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var retrofit: Retrofit
    private lateinit var tokenStore: TokenStore
    private lateinit var context: Context

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/brief/today") { exchange -> exchange.respond(200, TODAY_JSON) }
        // Records the raw request body and answers with an empty body, which respond sends as 204
        // with no content.
        server.createContext("/api/brief/snapshot") { exchange ->
            snapshotBodies += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            exchange.respond(204, "")
        }
        server.start()
        context = ApplicationProvider.getApplicationContext()
        tokenStore = TokenStore(context)
        retrofit = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun todaysBriefIsLoaded() = runBlocking {
        // Saved before the services are built so their API calls carry a signed-in session.
        tokenStore.saveTokens("access-token", "refresh-token")
        val api = retrofit.create(ApiService::class.java)
        val memoryRepository = MemoryRepository(
            context,
            api,
            tokenStore,
            PendingMemoryFileDeletionStore(context, Gson()),
            NetworkMonitor(context),
        )
        val profileRepository = ProfileRepository(EmptyProfileDao, Gson(), tokenStore, AccountDataMutationGate())
        // EmptyProfileDao backs both the profile repository and the service, so no profile,
        // suggestions or engagement history exist.
        val service = BriefEngineService(api, profileRepository, memoryRepository, EmptyProfileDao, tokenStore)

        val brief = service.today().getOrThrow()

        // The message field is expected to become the brief text and generated_at its timestamp.
        assertEquals("Доброе утро! Главное на сегодня.", brief.text)
        assertEquals("2026-12-16T05:00:00Z", brief.generatedAt)
        val response = brief.response!!
        assertEquals("brief-1", response.briefId)
        // Section cards inherit the group key when they carry no section of their own.
        assertEquals(listOf(BriefSection.REPLY, BriefSection.NEWS), response.cards.map { it.section })
        val reply = response.cards.first()
        assertEquals("Ответить Ивану", reply.title)
        // Actions get default labels. open_email keeps its message id, snooze_today takes the
        // card's id, and the unknown kind is expected to be dropped.
        assertEquals(
            listOf(
                BriefAction.OpenEmail("Открыть письмо", "msg-7", null),
                BriefAction.SnoozeToday("Скрыть сегодня", "card-reply"),
            ),
            reply.actions,
        )
        assertEquals("gmail", reply.evidence.single().type)
    }

    @Test
    fun snapshotIsUploadedOncePerFiveMinutes() = runBlocking {
        tokenStore.saveTokens("access-token", "refresh-token")
        // The session is read once here and passed to every upload call.
        val session = tokenStore.currentSession()
        val uploader = BriefSnapshotUploader(
            api = retrofit.create(BriefSnapshotApi::class.java),
            source = FixedSnapshotSource,
            rateLimiter = FiveMinuteBriefSnapshotRateLimiter(SharedPreferencesBriefSnapshotUploadStampStore(context)),
            tokenStore = tokenStore,
        )
        // Fixed start time in epoch milliseconds, so the limit is judged on the times passed in,
        // not on the clock.
        val start = 1_797_400_000_000L

        assertTrue(uploader.uploadIfDue(start, "android/test", session))
        // Four minutes (240_000 ms) later the limiter refuses and no request is made, so only one
        // body is recorded.
        assertFalse(uploader.uploadIfDue(start + 4 * 60_000L, "android/test", session))
        assertEquals(1, snapshotBodies.size)
        // At exactly five minutes (300_000 ms) the upload is allowed again, so the limit is
        // inclusive at the boundary.
        assertTrue(uploader.uploadIfDue(start + 5 * 60_000L, "android/test", session))
        assertEquals(2, snapshotBodies.size)

        // Only the first body is inspected; both uploads come from the same fixed source.
        val body = JsonParser.parseString(snapshotBodies.first()).asJsonObject
        assertEquals("android/test", body["client_version"].asString)
        // Fields are expected in snake_case on the wire, as client_version and the health keys
        // show.
        assertEquals(0, body["gmail"].asJsonArray.size())
        val event = body["calendar"].asJsonArray.single().asJsonObject
        assertEquals("Планёрка", event["title"].asString)
        assertEquals("2026-12-16T07:00:00Z", event["start"].asString)
        val health = body["health"].asJsonObject
        // Only three of the ten health values are checked.
        assertEquals(420, health["last_night_sleep_minutes"].asInt)
        assertEquals(5400L, health["today_steps"].asLong)
        assertEquals(61000L, health["last_7d_steps_total"].asLong)
    }

    private object FixedSnapshotSource : BriefSnapshotSource {
        /**
         * Returns the same parts on every call: no mail, one calendar event and a full set of
         * health figures.
         */
        override suspend fun collect() = BriefSnapshotParts(
            gmail = emptyList(),
            calendar = listOf(
                BriefSnapshotCalendarEvent(
                    id = "42",
                    title = "Планёрка",
                    start = "2026-12-16T07:00:00Z",
                    end = "2026-12-16T07:30:00Z",
                ),
            ),
            health = BriefSnapshotHealth(
                lastNightSleepMinutes = 420,
                weekAvgSleepMinutes = 400,
                todaySteps = 5400L,
                todayActiveEnergyKcal = 210.5,
                yesterdaySteps = 9100L,
                yesterdayActiveEnergyKcal = 380.0,
                weekAvgSteps = 8700,
                weekAvgActiveEnergyKcal = 350.0,
                last7dStepsTotal = 61000L,
                last7dActiveEnergyKcalTotal = 2450.0,
            ),
        )
    }

    /** A profile store with nothing in it. */
    private object EmptyProfileDao : ProfileDao {
        /**
         * Every read returns nothing and every write is ignored; the upserts report -1 as their
         * row id.
         */
        override suspend fun getProfile(): UserProfileEntity? = null
        override fun observeProfile(): Flow<UserProfileEntity?> = flowOf(null)
        override suspend fun upsertProfile(profile: UserProfileEntity) = Unit
        override fun observeSuggestions(): Flow<List<IntegrationSuggestionEntity>> = flowOf(emptyList())
        override suspend fun getSuggestion(key: String): IntegrationSuggestionEntity? = null
        override suspend fun upsertSuggestion(suggestion: IntegrationSuggestionEntity): Long = -1L
        override suspend fun updateSuggestion(suggestion: IntegrationSuggestionEntity) = Unit
        override suspend fun deleteSuggestion(key: String) = Unit
        override fun observeEngagement(): Flow<List<BriefEngagementEntity>> = flowOf(emptyList())
        override suspend fun getEngagement(blockType: String): BriefEngagementEntity? = null
        override suspend fun upsertEngagement(engagement: BriefEngagementEntity): Long = -1L
        override suspend fun updateEngagement(engagement: BriefEngagementEntity) = Unit
    }


    /**
     * Serves both JSON replies and empty ones. For an empty body, -1 as the length means no body,
     * and the exchange is closed directly because no output stream is opened.
     */
    private fun HttpExchange.respond(code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
    }

    private companion object {
        /**
         * The first section's card has no section field and is expected to take the group key
         * reply, while the news card sets its own. The last action has a kind outside the known
         * ones.
         */
        const val TODAY_JSON = """
            {"briefId":"brief-1","generated_at":"2026-12-16T05:00:00Z","localDate":"2026-12-16",
             "quietDay":false,"message":"Доброе утро! Главное на сегодня.",
             "sections":[
               {"key":"reply","label":"Ответить","cards":[
                 {"id":"card-reply","importance":80,"title":"Ответить Ивану","body":"Он ждёт ответа с утра",
                  "why_shown":"Письмо без ответа","evidence":[{"type":"gmail","ref":"msg-7","cited":["тема"]}],
                  "actions":[{"kind":"open_email","gmailMsgId":"msg-7"},{"kind":"snooze_today"},
                             {"kind":"unknown_kind"}]}]},
               {"key":"news","label":"Новости","cards":[
                 {"id":"card-news","section":"news","title":"Курс рубля","body":"Без изменений"}]}
             ]}
        """
    }
}
