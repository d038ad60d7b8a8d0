package com.fentatro.app.ui.learning

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.api.UserDto
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.features.FeatureAiRepository
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.memory.PendingMemoryFileDeletionStore
import com.fentatro.app.data.network.NetworkMonitor
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.lang.reflect.Proxy
import java.util.Collections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A course is built from pasted text through the chat stream, and its card is reviewed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KnowledgeTrainerScreenTest {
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

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    @After
    fun closeDatabase() {
        database.close()
    }

    @Test
    fun courseIsStartedFromTextAndACardIsReviewed() {
        val tokenStore = TokenStore(context)
        runBlocking {
            tokenStore.saveTokens("access-token", "refresh-token")
            tokenStore.saveUser(UserDto(id = "user-1", email = "anna@example.com", displayName = "Анна"))
        }
        val gson = Gson()
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, _ ->
            error("Unexpected call ${method.name}")
        } as ApiService
        // The chat stream answers every request with the course as one chunk, then done.
        val streamed = Collections.synchronizedList(mutableListOf<String>())
        val sse = OkHttpClient.Builder().addInterceptor { chain ->
            streamed += chain.request().url.encodedPath
            val chunk = JsonObject().apply {
                addProperty("type", "chunk")
                addProperty("content", COURSE_JSON)
            }
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body("data: $chunk\n\ndata: {\"type\":\"done\"}\n\n".toResponseBody("text/event-stream".toMediaType()))
                .build()
        }.build()
        val chatRepository = ChatRepository(
            api,
            ChatSseClient(sse, gson),
            database.chatDao(),
            gson,
            tokenStore,
            UploadedMediaStore(context, gson),
            HiddenMediaStore(context),
            MediaTrashStore(context, gson),
        )
        val memoryRepository = MemoryRepository(
            context,
            api,
            tokenStore,
            PendingMemoryFileDeletionStore(context, gson),
            NetworkMonitor(context),
        )
        val studyRepository = StudyRepository(database.studyDao(), tokenStore, gson)
        val viewModel = KnowledgeTrainerViewModel(
            studyRepository,
            FeatureAiRepository(context, chatRepository, memoryRepository, tokenStore, gson),
            tokenStore,
            SavedStateHandle(),
        )

        compose.setContent { KnowledgeTrainerScreen(onBack = {}, viewModel = viewModel) }

        compose.onNodeWithText("Вставить текст").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Фотосинтез")
        fields[1].performTextInput(SOURCE_TEXT)
        compose.onNodeWithText("Создать").performClick()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Повторение").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(listOf("/api/chat/stream"), streamed.map { it.trimStart('/').let { path -> "/$path" } })

        compose.onNodeWithText("Повторение").performClick()
        compose.onNodeWithText("Где идёт фотосинтез?").assertExists()
        compose.onNodeWithText("Показать ответ").performClick()
        compose.onNodeWithText("В хлоропластах клеток листа").assertExists()
        compose.onNodeWithText("Хорошо").performClick()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Повторение на сегодня закончено").fetchSemanticsNodes().isNotEmpty()
        }

        val course = runBlocking { studyRepository.observeCourses().first().single() }
        val details = runBlocking { studyRepository.observeCourse(course.id).first()!! }
        assertTrue(details.cards.single().dueAt > System.currentTimeMillis())
    }

    private companion object {
        const val SOURCE_TEXT = "Фотосинтез идёт в хлоропластах клеток листа. На свету растения поглощают углекислый " +
            "газ и воду, а выделяют кислород. Энергия света запасается в виде сахаров, которые питают растение."

        const val COURSE_JSON = """{"schema":"fentatro-study-v1","title":"Фотосинтез","summary":"Как растения запасают энергию света",
"cards":[{"id":"c1","front":"Где идёт фотосинтез?","back":"В хлоропластах клеток листа","sourceLabel":"Раздел 1",
"sourceQuote":"Фотосинтез идёт в хлоропластах клеток листа"}],
"questions":[{"id":"q1","question":"Что выделяют растения на свету?","options":["Кислород","Азот"],"correctIndex":0,
"explanation":"На свету растения выделяют кислород","sourceLabel":"Раздел 1","sourceQuote":"а выделяют кислород"}]}"""
    }
}
