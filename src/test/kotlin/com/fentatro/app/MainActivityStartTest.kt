package com.fentatro.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.push.pushPendingIntentIdentity
import com.fentatro.app.push.signNotificationIntent
import com.fentatro.app.ui.chat.textViews
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity inside FentatroApplication (the manifest's application, with its whole Hilt
 * graph) against the backend stand-in, and checks where the app lands.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var standIn: stubs.StandInServer
    private lateinit var app: FentatroApplication
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        standIn = stubs.StandInServer.start(0)
        System.setProperty("fentatro.standin", standIn.url())
        app = ApplicationProvider.getApplicationContext()
    }

    @After
    fun tearDown() {
        scenario?.close()
        runBlocking { runCatching { app.authRepository.get().logout() } }
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun withoutStoredTokenStartsAtOnboarding() {
        launch(launcherIntent())

        waitForText("Забыли пароль?")
        assertTrue(texts("Войти").fetchSemanticsNodes().isNotEmpty())
        assertTrue(texts("Ещё").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun withStoredTokenStartsAtTheMainTabs() {
        signIn()
        launch(launcherIntent())

        waitForText("Ермолай")
        waitForText("Чат")
        waitForText("Ещё")
        assertTrue(texts("Забыли пароль?").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sharedTextOpensANewChatWhoseDraftIsSentAndAnswered() {
        signIn()
        val shared = Intent(Intent.ACTION_SEND)
            .setClassName(app, MainActivity::class.java.name)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Проверь этот текст")
        launch(shared)

        waitForText("Проверь этот текст", substring = true)
        // Sent from here, through the app's own graph, the draft gets the streamed reply.
        compose.onAllNodesWithTag("chat-send", useUnmergedTree = true).onFirst().performClick()
        compose.waitUntil(timeoutMillis = 30_000L) {
            shadowOf(Looper.getMainLooper()).idle()
            var replied = false
            scenario!!.onActivity { activity ->
                replied = textViews(activity.window.decorView).any { "Ты пишешь: «Проверь этот текст»" in it.text }
            }
            replied
        }
        // The new chat lies on top of the main tabs, so Back returns to them.
        assertFalse(pressBackFinishes())
    }

    @Test
    fun notificationWithAFailedSignatureIsIgnored() {
        signIn()
        launch(notificationIntent(sessionId = "s-forged", signature = "AAAA"))
        waitForText("Чат")
        idleFor(1_500L)

        // Nothing was routed: the main tabs are the only entry, so Back leaves the app.
        assertTrue(pressBackFinishes())
    }

    @Test
    fun notificationWithAValidSignatureOpensItsChat() {
        signIn()
        val identity = notificationIdentity("s-real")
        launch(notificationIntent(sessionId = "s-real", signature = signNotificationIntent(app, identity)))
        waitForText("Чат")
        idleFor(1_500L)

        // The control case of the test above: the chat is pushed on top of the main tabs.
        assertFalse(pressBackFinishes())
    }

    private fun signIn() = runBlocking {
        val repository = app.authRepository.get()
        repository.login("anna@example.com", "anna-pass-1")
        repository.markOnboardingCompleted()
    }

    private fun launcherIntent(): Intent =
        Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity::class.java.name)

    private fun notificationIdentity(sessionId: String): String = pushPendingIntentIdentity(
        notificationId = "n-1",
        messageId = null,
        route = null,
        sessionId = sessionId,
        action = "open_chat",
        type = null,
        sentAtMillis = 0L,
    )

    private fun notificationIntent(sessionId: String, signature: String): Intent =
        Intent(Intent.ACTION_VIEW)
            .setClassName(app, MainActivity::class.java.name)
            .setData(
                Uri.Builder().scheme("fentatro").authority("notification")
                    .appendPath(notificationIdentity(sessionId)).build(),
            )
            .putExtra("fentatro_push_notification_id", "n-1")
            .putExtra("fentatro_chat_session_id", sessionId)
            .putExtra("action", "open_chat")
            .putExtra("fentatro_notification_intent_signature", signature)

    private fun launch(intent: Intent) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun texts(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)

    private fun waitForText(text: String, substring: Boolean = false) {
        compose.waitUntil(timeoutMillis = 30_000L) {
            shadowOf(Looper.getMainLooper()).idle()
            texts(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun idleFor(millis: Long) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20L)
        }
        compose.waitForIdle()
    }

    /** Presses Back once and tells whether that finished the activity. */
    private fun pressBackFinishes(): Boolean {
        var finishing = false
        scenario!!.onActivity { activity ->
            activity.onBackPressedDispatcher.onBackPressed()
            finishing = activity.isFinishing
        }
        return finishing
    }
}
