package com.fentatro.app.ui.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/**
 * Typing on the chat screen sends the message and shows the streamed reply (drawn by the markdown
 * TextView); while the message is empty there is no send button.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatScreenTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) = StandInAppGraph.registerTestActivity()
    }).around(compose)

    private lateinit var graph: StandInAppGraph

    @Before
    fun setUp() {
        graph = StandInAppGraph()
    }

    @After
    fun tearDown() = graph.close()

    @Test
    fun typedMessageGetsTheStreamedReplyAndAnEmptyOneIsNotSent() {
        val viewModel = graph.chatViewModel()
        compose.setContent { ChatScreen(sessionId = null, preset = null, viewModel = viewModel) }
        compose.waitForTag("chat-composer")

        // Nothing to send: the composer offers the voice conversation instead of the send button.
        assertTrue(compose.onAllNodesWithTag("chat-send", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        assertTrue(viewModel.state.value.messages.isEmpty())

        compose.onAllNodesWithTag("chat-composer", useUnmergedTree = true).onFirst().performTextInput("Сколько будет 12*7?")
        compose.onAllNodesWithTag("chat-send", useUnmergedTree = true).onFirst().performClick()

        compose.waitForText("Сколько будет 12*7?")
        compose.waitUntil(timeoutMillis = 30_000L) {
            shadowOf(Looper.getMainLooper()).idle()
            textViews(compose.activity.window.decorView).any { "12 * 7 = 84" in it.text }
        }
        assertEquals(2, viewModel.state.value.messages.size)
    }

}

/** The TextViews under [view]: the chat's bubbles draw their Markdown in TextViews, outside Compose's semantics. */
internal fun textViews(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
    else -> emptyList()
}
