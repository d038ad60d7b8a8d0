package com.fentatro.app.ui.chat

import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A reply caught mid-stream, with the stand-in's chunks slowed down: when the link is cut, the
 * reply the stand-in goes on to finish is taken over from the session history without a retry;
 * when the user stops it, the text that came stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatResumeTest {
    @get:Rule
    val app = AppUnderTest()

    private lateinit var link: CuttableLink

    @Before
    fun setUp() {
        link = CuttableLink(URI(app.standIn.url()))
        System.setProperty("fentatro.standin", link.url)
        System.setProperty("fentatro.standin.chunkMillis", "300")
    }

    @After
    fun tearDown() {
        System.clearProperty("fentatro.standin.chunkMillis")
        System.setProperty("fentatro.standin", app.standIn.url())
        link.close()
    }

    @Test
    fun replyCutOffMidStreamIsTakenOverFromTheServer() {
        ask()
        link.cut()
        assertTrue(app.textViewTexts().none { REPLY_END in it })

        app.waitForTextView(REPLY_END)
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }
        assertTrue(app.texts("Повторить").fetchSemanticsNodes().isEmpty())
        assertEquals(1, link.streams.get())
    }

    @Test
    fun stoppedReplyKeepsItsPartialText() {
        ask()
        app.tapTag("chat-stop")
        app.waitUntil { app.tags("chat-stop").fetchSemanticsNodes().isEmpty() }
        val kept = app.textViewTexts().single { REPLY_START in it }

        // Longer than the rest of the reply would take.
        app.idleFor(2_000L)
        assertEquals(kept, app.textViewTexts().single { REPLY_START in it })
        assertFalse(REPLY_END in kept)
    }

    /** Sends the question from the chat tab and waits for the first words of the reply. */
    private fun ask() {
        app.signIn()
        app.launch()
        app.tapText("Чат")
        app.waitForTag("chat-composer")
        app.tags("chat-composer").onFirst().performTextInput(QUESTION)
        app.tapTag("chat-send")
        app.waitForTextView(REPLY_START)
    }

    /** A link to the stand-in that can be cut as a lost connection is: every open connection closes at once. */
    private class CuttableLink(target: URI) : AutoCloseable {
        private val host = InetAddress.getByName(target.host)
        private val server = ServerSocket(0, 50, host)
        private val open = CopyOnWriteArrayList<Socket>()
        val url = "http://${target.host}:${server.localPort}"
        val streams = AtomicInteger()

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    val upstream = Socket(host, target.port)
                    open += listOf(client, upstream)
                    pump(client, upstream, countStreams = true)
                    pump(upstream, client, countStreams = false)
                }
            }
        }

        private fun pump(from: Socket, to: Socket, countStreams: Boolean) = thread(isDaemon = true) {
            val buffer = ByteArray(16 * 1024)
            runCatching {
                while (true) {
                    val read = from.getInputStream().read(buffer)
                    if (read < 0) break
                    if (countStreams && "POST /api/chat/stream" in String(buffer, 0, read, Charsets.ISO_8859_1)) streams.incrementAndGet()
                    to.getOutputStream().write(buffer, 0, read)
                }
            }
            runCatching { from.close() }
            runCatching { to.close() }
        }

        fun cut() = open.forEach { runCatching { it.close() } }

        override fun close() {
            server.close()
            cut()
        }
    }

    private companion object {
        const val QUESTION = "Сколько дней в високосном году и почему так вышло?"
        const val REPLY_START = "Ты спрашиваешь"
        const val REPLY_END = "В сообщении 9 слов."
    }
}
