/*
 * Exercises the home-screen widget providers, the action trampoline activity and the dialog
 * activity under Robolectric. Before each test a StandInServer is started and
 * NotificationFeedStore is cleared, so unread counts start at zero. Widgets are created through
 * ShadowAppWidgetManager, whose getViewFor returns views inflated from the RemoteViews last
 * applied. A tap is replayed by taking the saved Intent of the PendingIntent built by
 * widgetPendingIntent or widgetDialogPendingIntent and launching the activity with it. Assertions
 * cover the next started activity, the IntentRouter event and whether the activity is finishing.
 */
package com.fentatro.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.FentatroApplication
import com.fentatro.app.IntentRouter
import com.fentatro.app.MainActivity
import com.fentatro.app.R
import com.fentatro.app.push.NotificationFeedStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The four home-screen widgets, their action trampoline and their floating dialog. */
@RunWith(RobolectricTestRunner::class)
class FentatroWidgetTest {
    private lateinit var standIn: stubs.StandInServer
    private lateinit var app: FentatroApplication

    @Before
    fun setUp() {
        standIn = stubs.StandInServer.start(0)
        System.setProperty("fentatro.standin", standIn.url())
        app = ApplicationProvider.getApplicationContext()
        // The application object is shared across tests, so the feed is emptied to keep earlier
        // ingests out of the counts.
        NotificationFeedStore.clear(app)
    }

    @After
    fun tearDown() {
        standIn.stop()
        System.clearProperty("fentatro.standin")
    }

    @Test
    fun widgetUpdateBuildsEveryProvidersViewsWithTheUnreadCount() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val quick = widgets.createWidget(FentatroWidgetProvider::class.java, R.layout.widget_fentatro)
        val compact = widgets.createWidget(FentatroCompactWidgetProvider::class.java, R.layout.widget_fentatro_compact)
        val media = widgets.createWidget(FentatroMediaWidgetProvider::class.java, R.layout.widget_fentatro_media)
        val today = widgets.createWidget(FentatroTodayWidgetProvider::class.java, R.layout.widget_fentatro_today)
        // Right after createWidget, with an empty feed, the Today count reads "0".
        assertEquals("0", widgets.getViewFor(today).findViewById<TextView>(R.id.widget_today_count).text.toString())

        // A new feed item re-renders the Today widget; a full refresh renders all four.
        NotificationFeedStore.ingest(app, mapOf("notificationId" to "n-1", "title" to "Бриф готов", "body" to "Утро"))
        // The count is already "1" here with no refresh call, so ingest alone updated this widget.
        assertEquals("1", widgets.getViewFor(today).findViewById<TextView>(R.id.widget_today_count).text.toString())
        NotificationFeedStore.ingest(app, mapOf("notificationId" to "n-2", "title" to "Напоминание", "body" to "Встреча"))
        // The second ingest is followed by a full refresh; the Today widget must then show "2".
        FentatroWidgetUpdater.refreshAll(app)

        val todayView = widgets.getViewFor(today)
        assertEquals("2", todayView.findViewById<TextView>(R.id.widget_today_count).text.toString())
        // The status line must contain the same count as the badge.
        assertTrue(todayView.findViewById<TextView>(R.id.widget_today_status).text.contains("2"))
        // The other three carry the widget palette their RemoteViews set.
        val palette = widgetPalette(app)
        assertEquals(palette.mutedColor, widgets.getViewFor(quick).findViewById<TextView>(R.id.widget_quick_ask_text).currentTextColor)
        assertEquals(palette.textColor, widgets.getViewFor(compact).findViewById<TextView>(R.id.widget_compact_title).currentTextColor)
        assertEquals(palette.textColor, widgets.getViewFor(media).findViewById<TextView>(R.id.widget_media_gallery_text).currentTextColor)
    }

    @Test
    fun widgetActionOpensMainActivityWithItsRoute() {
        val routes = mapOf(
            "brief" to IntentRouter.Action.MorningBrief,
            "notifications" to IntentRouter.Action.OpenNotifications,
            "camera" to IntentRouter.Action.StartNewChat(composerAction = IntentRouter.ComposerLaunchAction.Camera),
        )
        routes.forEach { (widgetAction, route) ->
            val tap = shadowOf(widgetPendingIntent(app, 3, widgetAction)).savedIntent
            // create() is enough: the trampoline routes and finishes during onCreate.
            val activity = Robolectric.buildActivity(WidgetActionActivity::class.java, tap).create().get()

            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            // withTimeout fails the test if no route event arrives within 5 s.
            assertEquals(route, runBlocking { withTimeout(5_000L) { IntentRouter.events.first() } })
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun todayDialogShowsTheUnreadCountAndHandsItsActionsOn() {
        NotificationFeedStore.ingest(app, mapOf("notificationId" to "n-3", "title" to "Бриф готов", "body" to "Утро"))
        val tap = shadowOf(widgetDialogPendingIntent(app, 3, "today")).savedIntent
        // setup() drives the dialog through resume so its views are ready to click.
        val dialog = Robolectric.buildActivity(WidgetDialogActivity::class.java, tap).setup().get()

        val count = dialog.findViewById<TextView>(R.id.widget_dialog_today_count).text.toString()
        // The expected text comes from the same plural resource with quantity 1 and argument 1.
        assertEquals(app.resources.getQuantityString(R.plurals.widget_dialog_today_unread, 1, 1), count)
        dialog.findViewById<TextView>(R.id.widget_dialog_today_brief).performClick()

        val next = shadowOf(dialog).nextStartedActivity
        assertEquals(WidgetActionActivity::class.java.name, next.component?.className)
        assertEquals("brief", next.getStringExtra(WidgetIntentContract.EXTRA_WIDGET_ACTION))
        // The dialog hands the action on to the trampoline and closes itself.
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun quickDialogSendsTheQuestionAsTheNewChatDraft() {
        val tap = shadowOf(widgetDialogPendingIntent(app, 3, "quick")).savedIntent
        val dialog = Robolectric.buildActivity(WidgetDialogActivity::class.java, tap).setup().get()

        // The text has spaces around it; the expected draft below is trimmed.
        dialog.findViewById<EditText>(R.id.widget_dialog_question).setText("  Какая погода завтра?  ")
        dialog.findViewById<TextView>(R.id.widget_dialog_open_chat).performClick()

        val next: Intent = shadowOf(dialog).nextStartedActivity
        // The quick dialog sends its question under the "ask" action, not the action the dialog
        // was opened with.
        assertEquals("ask", next.getStringExtra(WidgetIntentContract.EXTRA_WIDGET_ACTION))
        assertEquals("Какая погода завтра?", next.getStringExtra(WidgetIntentContract.EXTRA_WIDGET_DRAFT))
    }
}
