/*
 * Drives two chat background hooks in Robolectric against a StandInServer whose URL is published
 * as the fentatro.standin system property. The first is ChatResponseForegroundService's lease,
 * checked through the service starts and stops that the shadow application records. The second is
 * ChatReplyNotifier, checked through the shadow NotificationManager's posted notifications. Each
 * test starts a fresh server on a free port. AppVisibilityMonitor is called statically, so
 * teardown puts it back to background and clears the property.
 */
package com.fentatro.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.FentatroApplication
import com.fentatro.app.MainActivity
import com.fentatro.app.ui.AppVisibilityMonitor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat's background hooks: the foreground-service lease and the "reply ready" notification. */
@RunWith(RobolectricTestRunner::class)
class ChatBackgroundWorkTest {
    private lateinit var standIn: stubs.StandInServer
    private lateinit var app: FentatroApplication

    @Before
    fun setUp() {
        standIn = stubs.StandInServer.start(0)
        System.setProperty("fentatro.standin", standIn.url())
        app = ApplicationProvider.getApplicationContext()
        // Granted before any test runs, because the reply test expects a notification to be
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // Returns the statically reached visibility state to background so a foreground switch in
        // one test does not carry into the next.
        AppVisibilityMonitor.onBackground()
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun leaseStartsTheForegroundServiceWithItsKindAndTheLastReleaseStopsIt() {
        val owner = Any()
        ChatResponseForegroundService.acquire(app, owner, ChatBackgroundWorkKind.Attachment)

        val started = shadowOf(app).nextStartedService
        assertEquals(ChatResponseForegroundService::class.java.name, started.component?.className)
        // The kind travels as a lower-case string extra: ChatBackgroundWorkKind.Attachment becomes
        // "attachment".
        assertEquals("attachment", started.getStringExtra("chat_background_work_kind"))
        assertTrue(ChatResponseForegroundService.isHeld(owner))

        // With a single owner, this release is the last one, so the lease is dropped and a stop of
        // the service is recorded.
        ChatResponseForegroundService.release(app, owner)
        assertFalse(ChatResponseForegroundService.isHeld(owner))
        assertEquals(ChatResponseForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun replyReadyIsNotifiedOnlyWhileTheAppIsInTheBackground() {
        // In the foreground the notifier returns false and posts nothing. After switching to
        // background, the same call returns true and posts exactly one notification.
        AppVisibilityMonitor.onForeground()
        assertFalse(notifyReply("a-1"))
        assertTrue(notifications().isEmpty())

        AppVisibilityMonitor.onBackground()
        assertTrue(notifyReply("a-2"))
        val posted = notifications().single()
        assertEquals("Ответ готов", posted.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("s-7", tap.getStringExtra("fentatro_chat_session_id"))
    }

    /**
     * Blocks on the notifier's coroutine and returns its Boolean result. Every call targets the
     * non-private session s-7, with a key built from the given id, such as chat-reply:a-2.
     */
    private fun notifyReply(assistantId: String): Boolean = runBlocking {
        ChatReplyNotifier.notifyIfBackground(
            context = app,
            appPreferences = app.appPreferences.get(),
            sessionId = "s-7",
            privateSession = false,
            notificationKey = "chat-reply:$assistantId",
        )
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
}
