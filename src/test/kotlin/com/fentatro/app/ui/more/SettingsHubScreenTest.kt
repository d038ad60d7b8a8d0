/*
 * Composes SettingsHubScreen with callbacks that record their names, checks the "Настройки" title,
 * taps three rows and the back icon, and compares the recorded order. The screen takes no view
 * model, so no component, graph or server is set up.
 */
package com.fentatro.app.ui.more

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings hub lists its settings screens and opens the one tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsHubScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule inside the chain starts, so ComponentActivity is registered
        // when that rule needs it.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun listsTheSettingsScreensAndOpensThem() {
        // Each callback appends its name here, so both which screens opened and their order can be
        // checked.
        val opened = mutableListOf<String>()
        compose.setContent {
            SettingsHubScreen(
                onBack = { opened += "back" },
                onOpenDiagnostics = { opened += "diagnostics" },
                onOpenSecurity = { opened += "security" },
                onOpenNotifications = { opened += "notifications" },
            )
        }

        // The title is only asserted to exist; it is not tapped.
        compose.onNodeWithText("Настройки").assertExists()
        compose.onNodeWithText("Безопасность").performClick()
        compose.onNodeWithText("Диагностика").performClick()
        compose.onNodeWithText("Уведомления").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        // The order must match the taps exactly, so a callback that fired twice, fired for the
        // wrong row or did not fire fails the test.
        compose.runOnIdle { assertEquals(listOf("security", "diagnostics", "notifications", "back"), opened) }
    }
}
