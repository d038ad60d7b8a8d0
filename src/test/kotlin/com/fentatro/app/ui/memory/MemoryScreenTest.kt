/*
 * Composes MemoryScreen alone, around a view model from ScreenTestGraph. setUp starts a
 * StandInServer on a free port, puts its URL in the fentatro.standin system property before the
 * graph is built, then signs in. Each test acts on screen and waits on the model's state with
 * awaitCondition. It then checks the server's copy through serverFacts. tearDown closes the graph,
 * stops the server and clears the property, undoing setUp in reverse order.
 */
package com.fentatro.app.ui.memory

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.CreateMemoryFactRequest
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.settings.ScreenTestGraph
import com.fentatro.app.ui.settings.awaitCondition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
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
import stubs.StandInServer

/** The memory screen against the in-process stand-in backend, signed in as anna@example.com. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MemoryScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Registers ComponentActivity with Robolectric's package manager before the compose rule
        // starts; addActivityIfNotPresent leaves an existing entry alone, so running this before
        // every test is harmless.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private lateinit var standIn: StandInServer
    private lateinit var graph: ScreenTestGraph

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port; url() then reports the address actually
        // bound.
        standIn = StandInServer.start(0)
        // The app's network setup is pointed at this server through the property, so it must be
        // set before ScreenTestGraph is created below.
        System.setProperty("fentatro.standin", standIn.url())
        graph = ScreenTestGraph(ApplicationProvider.getApplicationContext())
        graph.signIn("anna@example.com", "anna-pass-1")
    }

    @After
    fun tearDown() {
        graph.close()
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun factIsAddedAndDeleted() {
        val model = graph.memoryViewModel()
        compose.setContent { MemoryScreen(onBack = {}, model = model) }
        // Waits for the first load to finish with at least one fact, so the list is in place
        // before the add button is used.
        compose.awaitCondition { !model.state.value.loading && model.state.value.facts.isNotEmpty() }

        compose.onNodeWithText("Добавить").performClick()
        // onLast picks the most recently added text field, the add form's input, since the search
        // field also accepts text.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(FACT)
        compose.onNodeWithText("Сохранить").performClick()
        compose.awaitCondition { model.state.value.facts.any { it.fact == FACT } }
        // Confirms the server stored the fact as active, not only the local state.
        assertTrue(serverFacts("active").contains(FACT))

        // The search field narrows the list to the new fact, so its row holds the only delete button.
        compose.onNode(hasSetTextAction()).performTextInput(FACT)
        // The first tap hits the row's icon by its content description; the next tap hits the
        // confirmation button by its text.
        compose.onNode(hasContentDescription("Удалить")).performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The row leaves the list at once; the server has answered when the action reports success.
        compose.awaitCondition {
            val feedback = model.state.value.actionFeedback
            feedback != null && feedback.actionId.startsWith("delete-fact-") && feedback.kind == ActionStateKind.Success
        }
        assertTrue(model.state.value.facts.none { it.fact == FACT })
        // A null status asks for the server's default listing, and the deleted fact must be
        // missing from it too.
        assertFalse(serverFacts(null).contains(FACT))
    }

    @Test
    fun inboxAcceptsAFact() {
        // The pending fact is created through the API before the view model exists, so the screen
        // finds it already on the server.
        runBlocking { graph.api.addMemory(CreateMemoryFactRequest(PENDING, "preferences"), graph.sessionTag()) }
        val model = graph.memoryViewModel()
        // initialSection = 1 opens the screen on the section whose inbox list is awaited just
        // below.
        compose.setContent { MemoryScreen(onBack = {}, initialSection = 1, model = model) }
        compose.awaitCondition { model.state.value.inbox.any { it.fact == PENDING } }

        compose.onNodeWithContentDescription("Принять").performClick()
        compose.awaitCondition { model.state.value.inbox.none { it.fact == PENDING } }

        // Accepting must leave the fact active on the server, not just remove it from the local
        // inbox.
        assertTrue(serverFacts("active").contains(PENDING))
    }

    /** Fact texts the server holds for the account, by status (null: the server's default). */
    private fun serverFacts(status: String?): String = runBlocking {
        // The response is searched as plain text through toString(), so a match anywhere in it
        // counts.
        graph.api.memoryFacts(status = status, session = graph.sessionTag()).toString()
    }

    private companion object {
        const val FACT = "Играет на виолончели по субботам"
        const val PENDING = "Предпочитает утренние тренировки"
    }
}
