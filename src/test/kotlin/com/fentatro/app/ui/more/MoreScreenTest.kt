/*
 * Builds the Hilt singleton component by hand and injects a freshly constructed
 * FentatroApplication to reach its auth repository. It composes MoreScreen with a MoreViewModel
 * and with a SearchModeSettingsViewModel made from ScreenTestGraph. Every navigation callback
 * appends its own name to one list. The final check therefore shows both that the settings row
 * fired and that no other entry fired while the list was scrolled through.
 */
package com.fentatro.app.ui.more

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.DaggerFentatroApplication_HiltComponents_SingletonC
import com.fentatro.app.FentatroApplication
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.ui.settings.ScreenTestGraph
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel
import dagger.hilt.android.internal.modules.ApplicationContextModule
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

/** The More tab lists its entries and opens the settings hub from "Настройки". */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MoreScreenTest {
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Runs before the compose rule inside the chain starts, so the test activity is known to
        // the package manager in time.
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun listsTheEntriesAndOpensSettings() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The generated component gets only the application context module, because the test runs
        // on a plain Application rather than a Hilt test application.
        val component = DaggerFentatroApplication_HiltComponents_SingletonC.builder()
            .applicationContextModule(ApplicationContextModule(context))
            .build()
        val app = FentatroApplication()
        component.injectFentatroApplication(app)
        // AppPreferences is built over the same application context the component was given.
        val model = MoreViewModel(app.authRepository.get(), AppPreferences(context))
        val graph = ScreenTestGraph(context)
        val opened = mutableListOf<String>()
        compose.setContent {
            MoreScreen(
                onLogout = { opened += "logout" },
                onOpenMemory = { opened += "memory" },
                onOpenMedia = { opened += "media" },
                onOpenBrief = { opened += "brief" },
                onOpenTone = { opened += "tone" },
                onOpenVoice = { opened += "voice" },
                onOpenAlerts = { opened += "alerts" },
                onOpenAppearance = { opened += "appearance" },
                onOpenSettings = { opened += "settings" },
                onOpenAccount = { opened += "account" },
                onOpenWebPair = { opened += "web-pair" },
                model = model,
                searchModeModel = SearchModeSettingsViewModel(graph.api, graph.tokenStore),
            )
        }

        // The list composes only the rows in view, so each entry is scrolled to through the list.
        val list = compose.onAllNodes(hasScrollAction()).onFirst()
        // performScrollToNode fails when no child matches, so each entry is proven present in the
        // list without being tapped.
        for (entry in listOf("Мой профиль", "Память", "Галерея", "Оповещения", "Стиль общения", "Голос Ермолая", "Отчёты", "Внешний вид")) {
            list.performScrollToNode(hasText(entry))
        }
        // Settings is scrolled into view last, then tapped by its text.
        list.performScrollToNode(hasText("Настройки"))
        compose.onNodeWithText("Настройки").performClick()
        // runOnIdle lets the click settle first; the list must hold only "settings", so scrolling
        // through the entries fired no callback.
        compose.runOnIdle { assertEquals(listOf("settings"), opened) }
    }
}
