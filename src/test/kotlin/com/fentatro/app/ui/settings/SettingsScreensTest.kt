/*
 * Drives the tone, appearance and security settings screens, plus several view models, against a
 * StandInServer started fresh for each test. setUp keeps a set order: it starts the server, points
 * the fentatro.standin property at its URL, builds the ScreenTestGraph, and only then signs in.
 * tearDown undoes these steps in reverse. Tests check view model state and also what the server or
 * DataStore now holds, using awaitCondition to pump the main looper between steps. Two tests
 * switch the account with a second signIn while a load or a regeneration is running, and check
 * that the work still ends.
 */
package com.fentatro.app.ui.settings

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.LoginRequest
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.voice.FentatroVoiceDescriptor
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.ui.theme.appearanceTitle
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandInServer

/**
 * The tone, appearance and security settings screens against the in-process stand-in backend,
 * signed in as anna@example.com.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsScreensTest {
    /**
     * Not annotated as a rule by itself: it runs inside the RuleChain, so the activity is
     * registered before the compose rule starts.
     */
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        // Registers ComponentActivity with the shadow package manager before each test;
        // addActivityIfNotPresent leaves an existing entry as it is.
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
        // Port 0 lets the server take a free port, which url() then reports.
        standIn = StandInServer.start(0)
        System.setProperty("fentatro.standin", standIn.url())
        graph = ScreenTestGraph(ApplicationProvider.getApplicationContext())
        graph.signIn(EMAIL, PASSWORD)
    }

    @After
    fun tearDown() {
        graph.close()
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun toneSettingsLoadAndAnotherStyleIsSaved() {
        val model = ToneSettingsViewModel(graph.api, graph.tokenStore)
        compose.setContent { ToneSettingsScreen(onBack = {}, model = model) }
        // Both conditions are needed: settings can be present while a load is still running.
        compose.awaitCondition { model.state.value.settings != null && !model.state.value.loading }
        val loaded = model.state.value.settings!!.toneProfile
        // The target is always the profile that is not loaded, so the click changes the stored
        // value. For example, if Expert is loaded, the test clicks the friend card and expects
        // ToneProfileFriend.
        val (target, title) = if (loaded == ToneProfileExpert) ToneProfileFriend to "Свой человек" else ToneProfileExpert to "Эксперт"

        // Scrolling settles first, so the click lands where the card now is.
        compose.onNodeWithText(title).performScrollTo()
        compose.waitForIdle()
        compose.onNodeWithText(title).performClick()
        compose.awaitCondition { !model.state.value.saving && model.state.value.settings?.toneProfile == target }

        // Reading the value back from the server proves the save reached it, not only the view
        // model state.
        assertEquals(target, runBlocking { graph.api.getSettings(graph.sessionTag()).toneProfile })
    }

    @Test
    fun appearanceThemeIsSwitchedAndKeptInDataStore() {
        val model = graph.settingsViewModel()
        compose.setContent { AppearanceSettingsScreen(onBack = {}, model = model) }

        compose.onNodeWithText(BaseTheme.DARK.appearanceTitle()).performClick()
        // The theme is written asynchronously, so the test waits for the view model's flow to
        // report DARK.
        compose.awaitCondition { model.appearancePreferences.value?.baseTheme == BaseTheme.DARK }

        // A fresh AppPreferences reads the same DataStore file.
        val stored = runBlocking {
            // filterNotNull skips null values until the stored preferences have been read.
            AppPreferences(ApplicationProvider.getApplicationContext()).appearancePreferences.filterNotNull().first()
        }
        assertEquals(BaseTheme.DARK, stored.baseTheme)
    }

    @Test
    fun passwordIsChangedOnlyWhenBothNewPasswordsMatch() {
        val model = graph.settingsViewModel()
        compose.setContent { SecuritySessionsScreen(onBack = {}, onAccountDeleted = {}, model = model) }

        compose.onNodeWithText("Сменить пароль").performClick()
        compose.onNodeWithText("Текущий пароль").performTextInput(PASSWORD)
        compose.onNodeWithText("Новый пароль").performTextInput(NEW_PASSWORD)
        // The repeat field gets the new password with "-x" added, so the two new passwords differ.
        compose.onNodeWithText("Повторите новый пароль").performTextInput("$NEW_PASSWORD-x")
        compose.onNodeWithText("Пароли не совпадают").assertExists()
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()

        compose.onNodeWithText("Повторите новый пароль").performTextClearance()
        compose.onNodeWithText("Повторите новый пароль").performTextInput(NEW_PASSWORD)
        compose.onNodeWithText("Сохранить").performClick()
        // Waits until no node with this text is left on screen.
        compose.awaitCondition { compose.onAllNodesWithText("Изменить пароль").fetchSemanticsNodes().isEmpty() }

        assertTrue(model.passwordChange.value is PasswordChangeState.Idle)
        // The stand-in now takes only the new password.
        runBlocking { graph.api.login(LoginRequest(EMAIL, NEW_PASSWORD)) }
    }

    @Test
    fun profileLoadsForTheNewAccountAfterASwitchDuringTheLoad() {
        val model = graph.settingsViewModel()
        // A load starts under one account and the session is switched right away. The first wait
        // only needs the load to stop; the second load must finish for the new account.
        model.loadProfilePersonalization()
        graph.signIn("vera@example.com", "vera-pass-3")
        compose.awaitCondition { !model.profilePersonalization.value.isLoading }

        model.loadProfilePersonalization()
        compose.awaitCondition { model.profilePersonalization.value.isLoaded }
    }

    @Test
    fun briefRegenerationEndsWhenTheAccountChangesDuringIt() {
        // No content is set: the view model is driven directly, and awaitCondition still runs its
        // Main continuations.
        val model = BriefSettingsViewModel(graph.api, graph.tokenStore)
        compose.awaitCondition { !model.state.value.loading }
        model.regenerateNow()
        graph.signIn("vera@example.com", "vera-pass-3")
        // Passes only if the regenerating flag drops after the account switch, not only when the
        // original account stays.
        compose.awaitCondition { !model.state.value.regenerating }
    }

    @Test
    fun noVoiceOrbIsSelectedWhileNoVoiceIsAvailable() {
        compose.setContent {
            // No options, while voices are still reported as available.
            VoiceSelectorStrip(options = emptyList(), selectedName = null, previewName = null, available = true, onSelect = {})
        }

        // Counts nodes whose state description marks them as selected; none may exist when there
        // are no options.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Выбран")).assertCountEquals(0)
    }

    @Test
    fun eightRussianVoicesAreOfferedAsVoices1And2() {
        // Eight Russian descriptors, numbered 1 to 8 in the last argument; only two options may
        // come out.
        val voices = (1..8).map { FentatroVoiceDescriptor("ru-voice-$it", "ru-RU", false, 300, it) }

        assertEquals(listOf("Голос 1", "Голос 2"), buildFentatroVoiceOptions(voices).map { it.title })
    }

    private companion object {
        const val EMAIL = "anna@example.com"
        const val PASSWORD = "anna-pass-1"
        const val NEW_PASSWORD = "anna-pass-2"
    }
}
