package com.fentatro.app.ui.more

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.fentatro.app.AppUnderTest
import com.fentatro.app.ui.settings.openTab
import com.fentatro.app.ui.settings.backendJson
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The search mode chosen on the More tab is sent to the backend's settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchModeChoiceTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun aChosenModeIsSentToTheSettings() {
        app.signIn()
        app.launch()
        app.openTab("Ещё")
        app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Тщательно"))

        app.tapText("Тщательно")

        app.waitUntil { app.backendJson("/api/settings")["search_mode"].asString == "thorough" }
    }
}
