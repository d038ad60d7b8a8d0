/*
 * Renders AlertsScreen on a view model that reads through the API client of ScreenTestGraph. That
 * client points at a StandInServer started before each test. The server's url goes into the
 * "fentatro.standin" system property before the graph is built. tearDown closes the graph, stops
 * the server and then clears the property. The test waits for one reminder, checks that the others
 * are present and the empty-state text is absent, and compares the vertical positions of two rows
 * to confirm ordering by due time.
 */
package com.fentatro.app.ui.reminders

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.ui.settings.ScreenTestGraph
import com.fentatro.app.ui.settings.awaitCondition
import org.junit.After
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

/**
 * The alerts screen lists the reminders of anna@example.com from the in-process stand-in backend,
 * on the API client of AppModule.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlertsScreenTest {
    /**
     * Applied only through the chain below, which registers the test activity before this rule
     * launches it.
     */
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

    private lateinit var standIn: StandInServer
    private lateinit var graph: ScreenTestGraph

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, so the address is read back through url()
        // instead of being fixed.
        standIn = StandInServer.start(0)
        // Set before ScreenTestGraph is constructed, so its API client is created after the
        // address is available.
        System.setProperty("fentatro.standin", standIn.url())
        graph = ScreenTestGraph(ApplicationProvider.getApplicationContext())
        // Signing in happens before any screen is composed, so the view model's first load runs
        // for that account.
        graph.signIn("anna@example.com", "anna-pass-1")
    }

    @After
    fun tearDown() {
        graph.close()
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun remindersFromTheServerAreListedEarliestFirst() {
        val model = AlertsViewModel(graph.api)
        compose.setContent {
            AlertsScreen(onBack = {}, onOpenNotificationSettings = {}, onOpenMediaGallery = {}, viewModel = model)
        }
        compose.awaitCondition { compose.onAllNodesWithText("Оплатить интернет").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Позвонить в школу").assertExists()
        compose.onNodeWithText("Про экскурсию").assertExists()
        compose.onNodeWithText("Нет активных напоминаний").assertDoesNotExist()
        // Due in 3 hours comes before due in 30 hours.
        val first = compose.onNodeWithText("Позвонить в школу").fetchSemanticsNode().boundsInRoot.top
        // Top edges in root coordinates: a smaller value is higher on screen, so first < second
        // puts the call-the-school row above the internet-payment row.
        val second = compose.onNodeWithText("Оплатить интернет").fetchSemanticsNode().boundsInRoot.top
        assertTrue(first < second)
    }
}
