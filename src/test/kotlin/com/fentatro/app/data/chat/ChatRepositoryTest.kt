/*
 * Builds a ChatRepository over an in-memory Room database, a TokenStore that already holds a
 * signed-in account, and the app's media stores. The API and SSE client sit on plain OkHttp
 * clients that these tests never call. Each test writes sessions and messages through the
 * repository and reads them back through its own methods and through the DAO. tearDown closes the
 * database, so each test starts empty.
 */
package com.fentatro.app.data.chat

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.domain.models.ChatMessage
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Chat sessions and messages saved through ChatRepository and read back from Room. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRepositoryTest {
    private lateinit var context: Context
    private lateinit var database: AppDatabase
    private lateinit var repository: ChatRepository

    @Before
    fun setUp() = runBlocking {
        context = ApplicationProvider.getApplicationContext()
        database = inMemoryDatabase(context)
        val gson = Gson()
        repository = ChatRepository(
            api = apiService("http://127.0.0.1:9/"),
            sseClient = ChatSseClient(OkHttpClient(), gson),
            dao = database.chatDao(),
            gson = gson,
            tokenStore = signedInTokenStore(context),
            uploadedMediaStore = UploadedMediaStore(context, gson),
            hiddenMediaStore = HiddenMediaStore(context),
            mediaTrashStore = MediaTrashStore(context, gson),
        )
    }

    @After
    fun tearDown() {
        database.close()
    }

    @Test
    fun sessionsAndMessagesAreSavedAndReadBack() = runBlocking {
        repository.saveSession(id = "s-1", title = "Погода", preview = "Какая погода?")
        repository.saveSession(id = "s-2", title = "Рецепт", preview = "Борщ")
        repository.saveMessage(message("m-1", "s-1", ChatMessage.Role.User, "Какая погода?", 1_000L))
        repository.saveMessage(
            message("m-2", "s-1", ChatMessage.Role.Assistant, "Солнечно", 2_000L)
                .copy(imageUrls = listOf("https://media.example/a.png"), webSearchQuery = "погода"),
        )

        val sessions = repository.observeSessions().first()
        // Compared as sets, so the order observeSessions emits is not part of the check.
        assertEquals(setOf("s-1", "s-2"), sessions.map { it.id }.toSet())
        assertEquals("Погода", repository.getSession("s-1")?.title)

        val messages = repository.getLocalMessages("s-1")
        // Messages come back as m-1 then m-2, matching their createdAt values of 1000 and 2000.
        assertEquals(listOf("m-1", "m-2"), messages.map { it.id })
        assertEquals(ChatMessage.Role.Assistant, messages[1].role)
        // The image list and search query set through copy must survive the round trip through
        // Room.
        assertEquals(listOf("https://media.example/a.png"), messages[1].imageUrls)
        assertEquals("погода", messages[1].webSearchQuery)
        // The flow's first emission must equal the one-shot read.
        assertEquals(messages, repository.observeMessages("s-1").first())
        assertEquals("Солнечно", repository.getLocalMessage("m-2")?.content)
    }

    @Test
    fun pinningAndDeletingChangeTheStoredRows() = runBlocking {
        repository.saveSession(id = "s-1", title = "Заметки", preview = "")
        repository.saveMessage(message("m-1", "s-1", ChatMessage.Role.User, "Запомни", 1_000L))
        repository.saveMessage(message("m-2", "s-1", ChatMessage.Role.Assistant, "", 2_000L))

        // Pinning is checked by reading the stored row back.
        repository.setMessagePinned("m-1", true)
        assertTrue(repository.getLocalMessage("m-1")!!.pinned)

        // The blank assistant reply is cleaned up; the user's message stays.
        repository.cleanupBlankMessages()
        assertEquals(listOf("m-1"), repository.getLocalMessages("s-1").map { it.id })

        repository.deleteLocalMessages(listOf("m-1"))
        assertTrue(repository.getLocalMessages("s-1").isEmpty())

        // Ephemeral sessions are never stored.
        repository.markSessionEphemeral("private-1")
        repository.saveSession(id = "private-1", title = "Секрет", preview = "")
        // Checked through the DAO rather than the repository, so the test sees that no row was
        // written at all.
        assertNull(database.chatDao().getSession("private-1"))

        // s-1 still exists at this point, so an empty list shows that clearLocal removed sessions
        // too.
        repository.clearLocal()
        assertTrue(repository.observeSessions().first().isEmpty())
    }

    /**
     * Sets only the fields these tests read; every other field keeps its ChatMessage default.
     */
    private fun message(id: String, sessionId: String, role: ChatMessage.Role, content: String, createdAt: Long) =
        ChatMessage(id = id, sessionId = sessionId, role = role, content = content, createdAt = createdAt)
}
