/*
 * Delivers Firebase-style messages to FentatroMessagingService inside the real
 * FentatroApplication, with a StandInServer as backend. Setup signs in and registers a token
 * through PushRegistrationManager, and only then builds the service, so each test starts signed
 * in, in the background and with an empty NotificationFeedStore. Each test hands a chat_reply data
 * message to onMessageReceived. It then reads the outcome from two places:
 * NotificationFeedStore.items and the shadow NotificationManager's posted notifications.
 */
package com.fentatro.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.FentatroApplication
import com.fentatro.app.MainActivity
import com.fentatro.app.ui.AppVisibilityMonitor
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Push jobs inside FentatroApplication (the manifest's application and its Hilt graph): the token is
 * registered with the backend stand-in for anna's session, then messages go to the Hilt-injected
 * FentatroMessagingService as Firebase would deliver them.
 */
@RunWith(RobolectricTestRunner::class)
class FentatroMessagingServiceTest {
    private lateinit var standIn: stubs.StandInServer
    private lateinit var app: FentatroApplication
    private lateinit var service: FentatroMessagingService

    @Before
    fun setUp() {
        standIn = stubs.StandInServer.start(0)
        System.setProperty("fentatro.standin", standIn.url())
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Visibility and the feed are both reached statically, so they are reset here in case an
        // earlier test left state behind.
        AppVisibilityMonitor.onBackground()
        NotificationFeedStore.clear(app)
        runBlocking {
            app.authRepository.get().login("anna@example.com", "anna-pass-1")
            app.pushRegistrationManager.get().registerToken("fcm-token-anna")
        }
        // Built after sign-in and token registration. create() runs onCreate, where Hilt injects
        // fields such as appPreferences and tokenStore that the tests read.
        service = Robolectric.buildService(FentatroMessagingService::class.java).create().get()
    }

    @After
    fun tearDown() {
        // runCatching keeps teardown going if logout throws, for example after
        // registeredTokenEnablesPushUntilLogOut has already logged out.
        runBlocking { runCatching { app.authRepository.get().logout() } }
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun dataMessageLandsInTheFeedAndPostsASignedNotification() {
        service.onMessageReceived(chatReplyMessage("m-1"))

        // One received message gives exactly one feed item and one posted notification, both
        // titled from the message's title key.
        assertEquals(listOf("Ответ готов"), NotificationFeedStore.items.value.map { it.title })
        val posted = notifications().single()
        assertEquals("Ответ готов", posted.extras.getString(Notification.EXTRA_TITLE))
        // The tap opens MainActivity with the identity in the data URI, signed for MainActivity's check.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("s-42", tap.getStringExtra("fentatro_chat_session_id"))
        assertTrue(
            verifyNotificationIntent(
                app,
                tap.data!!.lastPathSegment!!,
                tap.getStringExtra("fentatro_notification_intent_signature"),
            ),
        )
    }

    @Test
    fun inQuietHoursTheMessageIsKeptInTheFeedWithoutANotification() {
        // The quiet window runs from one hour before to one hour after the current time, so the
        // current time lies in it. At 23:30, for instance, the window is 22:30 to 00:30 and
        // crosses midnight.
        val now = LocalTime.now()
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        runBlocking {
            service.appPreferences.setAgentQuietHours(true, now.minusHours(1).format(hhmm), now.plusHours(1).format(hhmm))
            // Suspends until the agentPreferences flow reports quiet hours as enabled, so the
            // setting is visible before the message is handled.
            service.appPreferences.agentPreferences.first { it?.quietHoursEnabled == true }
        }

        service.onMessageReceived(chatReplyMessage("m-2"))

        // The message still reaches the feed; only the system notification is held back.
        assertEquals(listOf("Ответ готов"), NotificationFeedStore.items.value.map { it.title })
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun registeredTokenEnablesPushUntilLogOut() {
        val manager = app.pushRegistrationManager.get()
        // The session is read once after setup's sign-in, and that same value is checked both
        // before and after logout.
        val session = runBlocking { service.tokenStore.currentSession() }
        assertTrue(manager.isPushEnabledFor(session, System.currentTimeMillis()))

        runBlocking { app.authRepository.get().logout() }

        assertFalse(manager.isPushEnabledFor(session, System.currentTimeMillis()))
        // After logout, a message leaves no trace at all: no feed item and no notification.
        service.onMessageReceived(chatReplyMessage("m-3"))
        assertTrue(NotificationFeedStore.items.value.isEmpty())
        assertTrue(notifications().isEmpty())
    }

    /**
     * Builds the message from a Bundle as it would arrive. The google.-prefixed keys give the
     * message id and send time, and the remaining keys form the data map the service reads.
     * notificationId repeats the message id, and every message targets session s-42.
     */
    private fun chatReplyMessage(id: String): RemoteMessage = RemoteMessage(
        Bundle().apply {
            putString("google.message_id", id)
            putLong("google.sent_time", System.currentTimeMillis())
            putString("notificationId", id)
            putString("type", "chat_reply")
            putString("action", "open_chat")
            putString("sessionId", "s-42")
            putString("title", "Ответ готов")
            putString("body", "Ермолай ответил на твой вопрос")
        },
    )

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
}
