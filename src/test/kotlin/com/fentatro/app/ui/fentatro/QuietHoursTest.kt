package com.fentatro.app.ui.fentatro

import androidx.compose.ui.test.performScrollToKey
import com.fentatro.app.AppUnderTest
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The quiet hours shown on the Ермолай tab are switched on in the agent's preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QuietHoursTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun quietHoursAreSwitchedOn() {
        app.signIn()
        app.launch()
        app.openTab("Ермолай")
        // The row follows the dashboard, once the agent's preferences have loaded; it is brought to
        // the top of the dashboard's list, clear of the bottom bar, and again if the list has gone back to its top (seen in full runs).
        app.waitUntil {
            runCatching { app.dashboard().performScrollToKey("quiet-hours") }.isSuccess &&
                app.tags("quiet-hours-switch").fetchSemanticsNodes().isNotEmpty()
        }

        app.tapTag("quiet-hours-switch")

        val preferences = app.application.appPreferences.get().agentPreferences
        app.waitUntil { preferences.value?.quietHoursEnabled == true }
    }
}
