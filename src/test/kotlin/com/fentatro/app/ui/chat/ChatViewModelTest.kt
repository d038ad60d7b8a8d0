/*
 * Drives ChatViewModel against the server that StandInAppGraph starts, with every request routed
 * through RecordingFront. RecordingFront keeps each request body by path and can answer chosen
 * chat streams with 503. Each test calls the view model's send, attach or branch methods, polls
 * its state with waitFor while the main looper is advanced, and then checks both the state and the
 * bodies the front saw. The order in setUp matters: the graph is built first, the front is pointed
 * at the graph's server, and only then is the property switched to the front and the view model
 * created. NamedDocumentProvider supplies a display name and size for the picked document, while
 * the document's bytes come from the shadow content resolver.
 */
package com.fentatro.app.ui.chat

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.OpenableColumns
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.calendar.CalendarScreenTest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * ChatViewModel on the backend stand-in, seen through a recording front that can refuse the
 * first chat streams: a send refused with 503 is offered for retry and the retry gets the reply,
 * a picked image and a picked text document are uploaded and sent with the message, and a reminders tool call is answered
 * on the device and posted back while the stream waits. A drawing request is sent as one, a file name not as math,
 * and a Shield check opening a branch carries the conversation before it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewModelTest {
    private lateinit var graph: StandInAppGraph
    private lateinit var front: RecordingFront
    private lateinit var viewModel: ChatViewModel

    @Before
    fun setUp() {
        // StandInAppGraph starts its own server, points fentatro.standin at it and signs in while
        // it is built, so the login never passes through the front.
        graph = StandInAppGraph()
        front = RecordingFront(graph.standIn.url())
        // Switched after the graph is built and before the view model is created, so the view
        // model's requests go through the front; graph.close later clears the property.
        System.setProperty("fentatro.standin", front.url)
        viewModel = graph.chatViewModel()
        viewModel.openSession(null, null)
    }

    @After
    fun tearDown() {
        graph.close()
        // The front is stopped after the graph, which has already cleared the property and stopped
        // the server the front forwarded to.
        front.stop()
    }

    @Test
    fun failedStreamIsRetriedAndGetsTheReply() {
        // getAndDecrement in forward refuses a stream only while the count is above zero. Set to
        // 1, the first stream reads 1 and gets 503, and the retry reads 0 and is forwarded.
        front.failingStreams.set(1)
        viewModel.sendPreset("Сколько будет 12*7?")
        // Waits for the send to end with an error, which is how the refused stream shows in the
        // state.
        waitFor { !viewModel.state.value.sending && viewModel.state.value.error != null }
        assertTrue(viewModel.state.value.retryAvailable)
        assertTrue(assistantReplies().none { "84" in it.content })

        viewModel.retryLastMessage()
        waitFor { !viewModel.state.value.sending && assistantReplies().any { "12 * 7 = 84" in it.content } }
        val state = viewModel.state.value
        assertNull(state.error)
        assertFalse(state.retryAvailable)
        // The retry resends the same message rather than adding a second user message.
        assertEquals(1, state.messages.count { it.role == ChatMessage.Role.User })
        // Two bodies, because forward records every request before deciding to refuse it, so the
        // refused stream is counted too.
        assertEquals(2, front.bodies("/api/chat/stream").size)
    }

    @Test
    fun imageAttachmentIsUploadedAndSentWithTheMessage() {
        val uri = Uri.parse("content://com.fentatro.test.images/photo/1")
        // An in-memory PNG of a 64×48 RGB image; no provider is registered for this authority, so
        // only the shadow resolver's stream supplies it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(graph.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }

        viewModel.attachImage(uri)
        // Stops on either outcome so that a failed upload ends the wait; checkNotNull then fails
        // the test if no memoryFileId came.
        waitFor { viewModel.state.value.attachment != null || viewModel.state.value.error != null }
        val fileId = checkNotNull(viewModel.state.value.attachment?.memoryFileId)
        viewModel.sendPreset("Что на фото?")
        waitFor { !viewModel.state.value.sending && assistantReplies().isNotEmpty() }

        // Exactly one upload: it had finished before the send, and the send did not upload again.
        assertEquals(1, front.bodies("/api/memory/files/upload").size)
        // single() also fails the test if the message went out in more than one stream request.
        val stream = front.bodies("/api/chat/stream").single()
        // The model is told that an image comes with the text.
        assertTrue(stream, "\"memoryFileId\":\"$fileId\"" in stream && visionInstruction(1)!!.lines().first() in stream)
        assertTrue(assistantReplies().single().content, "Файл «Вложение»" in assistantReplies().single().content)
        // The server's follow-ups replace the default chips.
        assertTrue(viewModel.state.value.suggestions.isNotEmpty() && viewModel.state.value.suggestions.all { it.id.startsWith("server_") })
    }

    @Test
    fun textDocumentIsUploadedAndSentWithTheMessage() {
        // Registers NamedDocumentProvider under the document authority so that a query on the uri
        // returns a display name and size; the bytes are served separately by the shadow resolver
        // on the next line.
        Robolectric.setupContentProvider(NamedDocumentProvider::class.java, "com.fentatro.test.documents")
        val uri = Uri.parse("content://com.fentatro.test.documents/document/1")
        shadowOf(graph.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(NOTES.toByteArray()) }

        viewModel.attachDocument(uri)
        waitFor { viewModel.state.value.attachment != null || viewModel.state.value.error != null }
        // If the attachment never arrived, the failure message carries the state's error.
        val fileId = checkNotNull(viewModel.state.value.attachment?.memoryFileId) { "${viewModel.state.value.error}" }
        val localCopy = viewModel.state.value.attachment?.localDocumentUri.orEmpty()
        // The attachment keeps a uri to a copy whose path contains /chat_images/document_drafts/,
        // separate from the picked content uri.
        assertTrue(localCopy, "/chat_images/document_drafts/" in localCopy)
        viewModel.sendPreset("Что в файле?")
        waitFor { !viewModel.state.value.sending && assistantReplies().isNotEmpty() }

        assertEquals(1, front.bodies("/api/memory/files/upload").size)
        assertTrue("\"memoryFileId\":\"$fileId\"" in front.bodies("/api/chat/stream").single())
        val reply = assistantReplies().single().content
        // The expected text uses NOTES.length, 28 characters, not the 51 bytes the provider
        // reports as SIZE.
        assertTrue(reply, "Файл «notes.txt»: ${NOTES.length} символов, начинается так: «Список покупок»" in reply)
    }

    @Test
    fun reminderToolCallIsAnsweredAndPostedBack() {
        // Both calendar permissions are granted and the fake provider is installed under
        // CalendarContract.AUTHORITY, so the reminders tool can write an event on the device.
        shadowOf(graph.context as Application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarScreenTest.FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        // StandInAppGraph passes the same calendarRepository to RemindersToolHandler and to the
        // view model, so acceptDisclosureV1 here reaches the instance the tool uses.
        viewModel.calendarRepository.acceptDisclosureV1()

        viewModel.sendPreset("Напомни завтра в 9:00 купить молоко")
        waitFor { !viewModel.state.value.sending && assistantReplies().isNotEmpty() }

        // The tool result reaches the front as a separate POST while the stream is still open;
        // RecordingFront's thread pool lets it be handled alongside the stream.
        val posted = front.bodies("/api/chat/tool-result").single()
        assertTrue(posted, "\"created\":true" in posted && "\"title\":\"Купить молоко\"" in posted)
        assertTrue(assistantReplies().single().content, "«Купить молоко» создано" in assistantReplies().single().content)
    }

    @Test
    fun drawingRequestWithAGenericVerbIsSentAsImageGeneration() {
        viewModel.sendPreset("Нарисуй кота и сделай его рыжим")
        // Waits on the recorded body instead of on a reply, because only what was sent is checked.
        waitFor { !viewModel.state.value.sending && front.bodies("/api/chat/stream").isNotEmpty() }
        assertTrue("[Режим генерации изображения:" in front.bodies("/api/chat/stream").single())
    }

    @Test
    fun fileNameIsNotSentAsAMathProblem() {
        viewModel.sendPreset("Как переименовать файл my_notes-old.txt?")
        waitFor { !viewModel.state.value.sending && front.bodies("/api/chat/stream").isNotEmpty() }
        // The dots, dash and underscore in the file name must not make the message go out with the
        // math mode marker.
        assertFalse("[Режим математической задачи:" in front.bodies("/api/chat/stream").single())
    }

    @Test
    fun shieldCheckOpeningABranchCarriesTheConversationBeforeIt() {
        viewModel.sendPreset("Меня зовут Пётр")
        // Each send waits for its own reply, so the branch later has two exchanges before it.
        waitFor { !viewModel.state.value.sending && assistantReplies().size == 1 }
        viewModel.sendPreset("Как дела?")
        waitFor { !viewModel.state.value.sending && assistantReplies().size == 2 }
        // Branching from the last user message puts that message's text back in the draft, which
        // the next wait checks.
        viewModel.editMessageAsBranch(viewModel.state.value.messages.last { it.role == ChatMessage.Role.User })
        waitFor { viewModel.state.value.draft == "Как дела?" }

        viewModel.sendPreset("/щит Вам звонят из банка и просят код из SMS")
        // Three stream bodies: the two earlier messages plus the Shield check.
        waitFor { !viewModel.state.value.sending && front.bodies("/api/chat/stream").size == 3 }
        // last() is the Shield check's body, which must carry the context of the conversation
        // before the branch point.
        assertTrue("Контекст исходного разговора до точки ответвления" in front.bodies("/api/chat/stream").last())
    }

    /**
     * Blank assistant messages are skipped, so a reply counts only once it has text.
     */
    private fun assistantReplies(): List<ChatMessage> =
        viewModel.state.value.messages.filter { it.role == ChatMessage.Role.Assistant && it.content.isNotBlank() }

    /**
     * Polls for up to 30 seconds of wall time. Each round advances the main looper by 20 ms and
     * then sleeps 20 ms; on timeout the failure message holds the whole view model state.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000L
        while (true) {
            // The looper clock goes with the wall clock, so the reply's text pacer ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out; state: ${viewModel.state.value}" }
            Thread.sleep(20L)
        }
    }

    /** Names the picked document the way a documents provider does; its bytes come from the shadow resolver. */
    class NamedDocumentProvider : ContentProvider() {
        override fun onCreate(): Boolean = true

        override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?,
        ): Cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // SIZE is the UTF-8 byte count of NOTES: 51, from 23 Cyrillic letters at two bytes
            // each plus 5 one-byte characters, while its length is 28.
            addRow(arrayOf<Any>("notes.txt", NOTES.toByteArray().size))
        }

        override fun getType(uri: Uri): String = "text/plain"

        /**
         * Only query and getType answer; inserts, deletes and updates do nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    }

    /**
     * Forwards every request to the stand-in (the original host in X-Forwarded-Host), records the
     * bodies by path, and answers the next [failingStreams] chat streams with 503.
     */
    private class RecordingFront(private val target: String) {
        /**
         * Counts down with each chat stream; see forward.
         */
        val failingStreams = AtomicInteger(0)
        /**
         * Path and body pairs in arrival order; copy-on-write, so the test thread can read while
         * handler threads append.
         */
        private val requests = CopyOnWriteArrayList<Pair<String, String>>()
        /**
         * A long read timeout, so a slow streamed reply is not cut off while it is being
         * forwarded.
         */
        private val client = OkHttpClient.Builder().readTimeout(2, TimeUnit.MINUTES).build()
        /**
         * Bound to port 0, so the system picks a free port, which is read back for url.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A pool of threads, so a long chat stream does not hold up other requests, such as a
            // tool result posted while the stream is open; without an executor, HttpServer handles
            // exchanges on its own dispatcher thread.
            executor = Executors.newCachedThreadPool()
            // close in finally ends every exchange, including the 503 path and a forward that
            // throws.
            createContext("/") { exchange -> try { forward(exchange) } finally { exchange.close() } }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"

        /**
         * Matches the path without its query.
         */
        fun bodies(path: String): List<String> = requests.filter { it.first == path }.map { it.second }

        fun stop() = server.stop(0)

        private fun forward(exchange: HttpExchange) {
            // The body is read in full first so that it can be both recorded and resent.
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.path
            requests += path to String(body)
            if (path == "/api/chat/stream" && failingStreams.getAndDecrement() > 0) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(503, -1)
                return
            }
            // rawPath and rawQuery keep their original encoding; the query is added back only when
            // there was one.
            val request = Request.Builder().url(target + exchange.requestURI.rawPath + exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty())
            exchange.requestHeaders.forEach { (name, values) ->
                if (name.lowercase() !in SKIPPED_HEADERS) values.forEach { request.addHeader(name, it) }
            }
            // header replaces any forwarded value. The client's Host goes here because the Host
            // header itself is skipped and OkHttp sets it from the target url.
            request.header("X-Forwarded-Host", exchange.requestHeaders.getFirst("Host"))
            val method = exchange.requestMethod
            val type = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
            // OkHttp refuses a body on GET and HEAD, so those go without one; other methods resend
            // the recorded bytes with the original content type.
            request.method(method, if (method == "GET" || method == "HEAD") null else body.toRequestBody(type))
            client.newCall(request.build()).execute().use { response ->
                response.headers.forEach { (name, value) ->
                    if (name.lowercase() !in SKIPPED_HEADERS) exchange.responseHeaders.add(name, value)
                }
                // HEAD, 204 and 304 carry no body. For every other response, a length of 0 makes
                // HttpServer send chunked output of unknown length, which suits a stream.
                val empty = method == "HEAD" || response.code == 204 || response.code == 304
                exchange.sendResponseHeaders(response.code, if (empty) -1 else 0)
                if (empty) return
                val source = response.body.byteStream()
                val buffer = ByteArray(8192)
                exchange.responseBody.use { out ->
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        // Flushing after each read passes streamed chunks on as they arrive
                        // instead of holding them in a buffer.
                        out.flush()
                    }
                }
            }
        }

        companion object {
            /**
             * Per-hop headers that each side's HTTP stack sets for itself; names are compared in
             * lower case.
             */
            val SKIPPED_HEADERS = setOf("host", "content-length", "connection", "transfer-encoding")
        }
    }
}

/** The picked text document: 28 characters, so the reply counts «символов». */
private const val NOTES = "Список покупок\nмолоко, хлеб\n"
