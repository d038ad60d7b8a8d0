/*
 * Drives MediaGalleryScreen in a compose rule against a StandInAppGraph whose server has been sent
 * one drawing prompt in setUp, before the test builds the gallery view model from that same graph.
 * The test long-presses the single tile and taps "В корзину". It then waits for the empty-gallery
 * text and switches to "Корзина". Finally it checks the view model's trash list. tearDown closes
 * the graph after each test.
 */
package com.fentatro.app.ui.media

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.fentatro.app.ui.chat.StandInAppGraph
import com.fentatro.app.ui.chat.texts
import com.fentatro.app.ui.chat.waitForTag
import com.fentatro.app.ui.chat.waitForText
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
import org.robolectric.annotation.Config

/** The gallery lists the generated image, and a long press and "В корзину" move it to the trash. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaGalleryScreenTest {
    /**
     * Not annotated as a rule itself; it runs only as the inner link of the chain below.
     */
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Registers the test activity before the compose rule inside the chain starts, so the
        // activity exists when that rule needs it.
        override fun starting(description: Description) = StandInAppGraph.registerTestActivity()
    }).around(compose)

    private lateinit var graph: StandInAppGraph

    @Before
    fun setUp() {
        graph = StandInAppGraph()
        graph.sendOnServer("Нарисуй кота")
    }

    @After
    fun tearDown() = graph.close()

    @Test
    fun listsTheImageAndMovesItToTheTrash() {
        val viewModel = graph.mediaGalleryViewModel()
        compose.setContent { MediaGalleryScreen(onBack = {}, onReusePrompt = {}, onOpenSession = {}, viewModel = viewModel) }

        compose.waitForTag("media-tile")
        // Exactly one tile is expected, matching the single prompt sent in setUp; useUnmergedTree
        // finds the tag even when the tile's semantics are merged into a parent.
        assertEquals(1, compose.onAllNodesWithTag("media-tile", useUnmergedTree = true).fetchSemanticsNodes().size)
        compose.onAllNodesWithTag("media-tile", useUnmergedTree = true).onFirst().performTouchInput { longClick() }
        compose.waitForText("В корзину")
        compose.texts("В корзину").onFirst().performClick()

        // The empty-gallery text shows the image has left the main list, so the trash tab is
        // opened next to find it there.
        compose.waitForText("Здесь появятся созданные изображения и видео")
        compose.texts("Корзина", substring = false).onFirst().performClick()
        compose.waitForTag("media-tile")
        // Counted in the view model's state rather than on screen, because the trash tile is only
        // awaited by its tag.
        assertEquals(1, viewModel.state.value.trashItems.size)
        assertTrue(compose.texts("Восстановить").fetchSemanticsNodes().isEmpty())
    }
}
