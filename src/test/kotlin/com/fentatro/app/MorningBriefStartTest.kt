/*
 * Launches MainActivity with the morning-brief action after a stored sign-in. It waits for the
 * main tabs and lets the start routing settle. Then it checks which tab is selected.
 */
package com.fentatro.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A cold start from the morning-brief shortcut lands on the Ермолай tab, not on the chat. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MorningBriefStartTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun coldStartFromTheBriefShortcutShowsTheErmolaiTab() {
        app.signIn()
        app.launch(Intent("com.fentatro.app.action.MORNING_BRIEF").setClassName(app.application, MainActivity::class.java.name))

        app.waitForText("Ещё")
        // The tabs can show before the start intent is handled, so the wait gives that handling
        // time to switch tabs.
        app.idleFor(1_500L)

        // "Ермолай" is also the app's title, so only the text joined with isSelected pins down the
        // tab itself.
        app.compose.onAllNodes(hasText("Ермолай") and isSelected()).onFirst().assertExists()
    }
}
