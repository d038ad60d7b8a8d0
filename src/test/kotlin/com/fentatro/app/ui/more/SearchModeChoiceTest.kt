package com.fentatro.app.ui.more

import androidx.compose.ui.test.hasText
import com.fentatro.app.AppUnderTest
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
        app.scrollTo(hasText("Тщательно"))
        // The rows stay disabled while the tab loads the stored mode, and a tap then is ignored.
        app.waitUntilEnabled(hasText("Тщательно"))

        app.tapText("Тщательно")

        app.waitUntil { app.backendJson("/api/settings")["search_mode"].asString == "thorough" }
    }
}
