package com.fentatro.app

import android.content.Intent
import android.net.Uri
import com.fentatro.app.push.pushPendingIntentIdentity
import com.fentatro.app.push.signNotificationIntent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts MainActivity inside FentatroApplication (the manifest's application, with its whole Hilt
 * graph) against the backend stand-in, and checks where the app lands.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStartTest {
    @get:Rule
    val app = AppUnderTest()

    @Test
    fun withoutStoredTokenStartsAtOnboarding() {
        app.launch()

        app.waitForText("Забыли пароль?")
        assertTrue(app.texts("Войти").fetchSemanticsNodes().isNotEmpty())
        assertTrue(app.texts("Ещё").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun withStoredTokenStartsAtTheMainTabs() {
        app.signIn()
        app.launch()

        app.waitForText("Ермолай")
        app.waitForText("Чат")
        app.waitForText("Ещё")
        assertTrue(app.texts("Забыли пароль?").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sharedTextOpensANewChatWhoseDraftIsSentAndAnswered() {
        app.signIn()
        val shared = Intent(Intent.ACTION_SEND)
            .setClassName(app.application, MainActivity::class.java.name)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Проверь этот текст")
        app.launch(shared)

        app.waitForText("Проверь этот текст", substring = true)
        // Sent from here, through the app's own graph, the draft gets the streamed reply.
        app.tapTag("chat-send")
        app.waitForTextView("Ты пишешь: «Проверь этот текст»")
        // The new chat lies on top of the main tabs, so Back returns to them.
        assertFalse(app.pressBackFinishes())
    }

    @Test
    fun notificationWithAFailedSignatureIsIgnored() {
        app.signIn()
        app.launch(notificationIntent(sessionId = "s-forged", signature = "AAAA"))
        app.waitForText("Чат")
        app.idleFor(1_500L)

        // Nothing was routed: the main tabs are the only entry, so Back leaves the app.
        assertTrue(app.pressBackFinishes())
    }

    @Test
    fun notificationWithAValidSignatureOpensItsChat() {
        app.signIn()
        val identity = notificationIdentity("s-real")
        app.launch(notificationIntent(sessionId = "s-real", signature = signNotificationIntent(app.application, identity)))
        app.waitForText("Чат")
        app.idleFor(1_500L)

        // The control case of the test above: the chat is pushed on top of the main tabs.
        assertFalse(app.pressBackFinishes())
    }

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
            .setClassName(app.application, MainActivity::class.java.name)
            .setData(
                Uri.Builder().scheme("fentatro").authority("notification")
                    .appendPath(notificationIdentity(sessionId)).build(),
            )
            .putExtra("fentatro_push_notification_id", "n-1")
            .putExtra("fentatro_chat_session_id", sessionId)
            .putExtra("action", "open_chat")
            .putExtra("fentatro_notification_intent_signature", signature)
}
