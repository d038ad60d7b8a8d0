/*
 * Shows SessionListScreen for an account of StandInAppGraph that holds two chats, then deletes one
 * through its row menu. setUp sends both messages on the server and then refreshes the chat
 * repository, so both chats are there before the test builds its view model. A ProjectsViewModel
 * with an empty SavedStateHandle is passed because the screen takes one. The test counts rows by
 * their menu buttons, goes through the menu and the confirmation dialog, and checks that both the
 * rendered rows and the view model's sessions drop from two to one.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import com.fentatro.app.ui.chat.StandInAppGraph
import com.fentatro.app.ui.chat.texts
import com.fentatro.app.ui.chat.waitForText
import com.fentatro.app.ui.projects.ProjectsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat list shows the account's chats, and one is deleted through its menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionListScreenTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) = StandInAppGraph.registerTestActivity()
    }).around(compose)

    private lateinit var graph: StandInAppGraph

    @Before
    fun setUp() {
        graph = StandInAppGraph()
        // assertNotNull makes setUp fail at once if the server returns no id for a message.
        assertNotNull(graph.sendOnServer("Сколько будет 12*7?"))
        assertNotNull(graph.sendOnServer("Расскажи про малину"))
        // runBlocking makes the refresh finish before any test creates its view model.
        runBlocking { graph.chatRepository.refreshSessions() }
    }

    @After
    fun tearDown() = graph.close()

    @Test
    fun listsTheChatsAndDeletesOne() {
        val viewModel = graph.sessionListViewModel()
        val projects = ProjectsViewModel(graph.projectRepository, SavedStateHandle())
        compose.setContent {
            SessionListScreen(currentSessionId = null, onOpenSession = {}, onOpenSearch = {}, viewModel = viewModel, projectsViewModel = projects)
        }

        compose.waitForText("ЧАТЫ")
        // Two menu buttons mean both chats' rows are drawn; 30 seconds is the upper bound for the
        // first load.
        compose.waitUntil(timeoutMillis = 30_000L) { menus().fetchSemanticsNodes().size == 2 }

        menus().onFirst().performClick()
        // substring = false matches only text that is exactly "Удалить", not the dialog title
        // "Удалить чат?".
        compose.waitForText("Удалить", substring = false)
        compose.texts("Удалить", substring = false).onFirst().performClick()
        compose.waitForText("Удалить чат?")
        compose.texts("Удалить", substring = false).onFirst().performClick()

        compose.waitForText("Чат удалён")
        compose.waitUntil(timeoutMillis = 30_000L) { menus().fetchSemanticsNodes().size == 1 }
        assertEquals(1, viewModel.sessions.value.size)
    }

    /**
     * useUnmergedTree finds the description on the icon itself, even where a row merges its
     * children's semantics.
     */
    private fun menus() = compose.onAllNodesWithContentDescription("Действия с чатом", useUnmergedTree = true)
}
