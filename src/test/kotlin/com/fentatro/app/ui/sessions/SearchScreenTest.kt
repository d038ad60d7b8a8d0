/*
 * Runs SearchScreen over a StandInAppGraph whose server already holds one unrelated chat, so a
 * search has to pick the matching chat out of several. Each test adds its own chat, issues a query
 * and waits for the matching snippet. The graph is closed after every test. One test checks that
 * tapping a result passes that chat's session id to onOpen. The other repeats a search for the
 * same word through the view model and checks that no error is left in state.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fentatro.app.ui.chat.StandInAppGraph
import com.fentatro.app.ui.chat.texts
import com.fentatro.app.ui.chat.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Searching the chats finds the one whose message has the word, and opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) = StandInAppGraph.registerTestActivity()
    }).around(compose)

    private lateinit var graph: StandInAppGraph

    @Before
    fun setUp() {
        graph = StandInAppGraph()
        // Sent in setUp so every test sees a second chat that must not match "малин".
        graph.sendOnServer("Сколько будет 12*7?")
    }

    @After
    fun tearDown() = graph.close()

    @Test
    fun findsTheChatByAWordOfItsMessage() {
        // The id returned here is what onOpen is expected to receive later.
        val sessionId = graph.sendOnServer("Расскажи про малину")
        val opened = mutableListOf<String>()
        compose.setContent { SearchScreen(onBack = {}, onOpen = { opened += it }, viewModel = graph.searchViewModel()) }

        // Only a prefix of the word is typed: "малин" is the start of "малину", so the chat must
        // still be found.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("малин")
        compose.waitForText("про малину")
        compose.texts("про малину").onFirst().performClick()
        compose.runOnIdle { assertEquals(listOf(sessionId), opened) }
    }

    @Test
    fun theSameWordSearchedAgainShowsNoError() {
        graph.sendOnServer("Расскажи про малину")
        val viewModel = graph.searchViewModel()
        compose.setContent { SearchScreen(onBack = {}, onOpen = {}, viewModel = viewModel) }

        // A space typed while "малин" is searched searches the same word again.
        compose.runOnIdle {
            // The three calls run in one block with no wait between them, so the repeated search
            // is issued before the first can complete.
            viewModel.updateQuery("малин ")
            viewModel.search("малин")
            viewModel.search("малин")
        }
        compose.waitForText("про малину")
        // Checked after the results have appeared, so a failure of the repeated search would show
        // as a non-null error.
        compose.runOnIdle { assertNull(viewModel.state.value.error) }
    }
}
