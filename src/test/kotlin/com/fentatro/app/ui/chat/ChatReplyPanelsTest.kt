package com.fentatro.app.ui.chat

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.AppUnderTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What a reply carries besides its text, shown on the chat screen from MainActivity against the
 * stand-in: the memory facts it used, its web sources, the server's follow-ups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatReplyPanelsTest {
    @get:Rule
    val app = AppUnderTest()

    private fun openChat(webSearch: Boolean = false) {
        app.signIn()
        app.launch()
        app.tapText("Чат")
        // The chat page is laid out once the pager has moved to it.
        app.waitUntil { app.tags("chat-composer").fetchSemanticsNodes().any { it.boundsInRoot.width > 0f } }
        if (webSearch) {
            app.compose.onAllNodesWithContentDescription("Включить поиск в интернете", useUnmergedTree = true).onFirst().performClick()
        }
    }

    private fun send(text: String) {
        app.tags("chat-composer").onFirst().performTextInput(text)
        app.tapTag("chat-send")
    }

    @Test
    fun memoryFactUsedByAReplyOpensInTheMemoryScreen() {
        openChat()
        send("Расскажи про кофе")

        app.tapText("Память · 1")
        app.tapText("Любит кофе без сахара")
        app.waitForText("Дерево")
        app.waitForText("Любит кофе без сахара")
    }

    @Test
    fun serverFollowUpIsOfferedAndSent() {
        openChat()
        send("Расскажи про кофе")

        app.tapText("Расскажи подробнее про «кофе»")
        app.waitForTextView("Ты пишешь: «Расскажи подробнее про «кофе»»")
    }

    @Test
    fun webSourcesOfAReplyAreShown() {
        openChat(webSearch = true)
        send("Что известно про ключевую ставку банка")

        app.tapText("Источники · 2")
        app.waitForText("Банк России сохранил ключевую ставку на прежнем уровне")
    }
}
