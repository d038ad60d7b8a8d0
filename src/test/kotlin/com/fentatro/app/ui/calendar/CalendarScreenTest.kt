/*
 * Connects CalendarRepository to FakeCalendarProvider, registered under
 * CalendarContract.AUTHORITY, creates one event through the repository and checks that
 * CalendarScreen lists it with its location and calendar name. Robolectric runs a plain
 * Application, so AppPreferences, the repository and CalendarViewModel are built by hand. The
 * steps run in this order: permissions granted, provider registered, disclosure accepted,
 * integration enabled, then the event created. The provider keeps inserted events in a list and
 * answers both calendars and instances queries from it.
 */
package com.fentatro.app.ui.calendar

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.prefs.AppPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An event created through the calendar repository shows up in the agenda of the calendar screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CalendarScreenTest {
    /**
     * Not annotated as a rule itself. It runs only inside the chain below, so ComponentActivity is
     * registered before this rule launches it.
     */
    val compose = createComposeRule()

    /** The test activity of ui-test-manifest is not in the merged manifest; Robolectric gets it here. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun createdEventIsShownInTheAgenda() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Both calendar permissions are granted before the repository or view model exists.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Registers one provider instance for this test; its events list lives only as long as
        // that instance.
        Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        val appPreferences = AppPreferences(application)
        val repository = CalendarRepository(application, appPreferences)
        repository.acceptDisclosureV1()
        // Two hours ahead is 2 × 60 × 60 × 1000 = 7,200,000 ms. The event ends one hour later, at
        // start + 3,600,000.
        val start = System.currentTimeMillis() + 2 * 60 * 60 * 1000L
        runBlocking {
            repository.enableIntegration()
            // The arguments are title, start, end, a null fourth value and the location. The
            // assertion stops the test here if the repository reports failure.
            assertTrue(repository.createEvent("Встреча с командой", start, start + 60 * 60 * 1000L, null, "Переговорная").isSuccess)
        }
        val viewModel = CalendarViewModel(repository, appPreferences)

        compose.setContent { CalendarScreen(onBack = {}, viewModel = viewModel) }

        // Waits up to 15 seconds, idling the paused main looper on each poll so the view model's
        // loading work runs before the title is searched.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Встреча с командой").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Переговорная").assertExists()
        // Личный is the display name calendarColumn gives the single calendar row.
        compose.onNodeWithText("Личный").assertExists()
    }

    /** A calendar provider with one writable calendar that keeps inserted events in memory. */
    class FakeCalendarProvider : ContentProvider() {
        /**
         * Each event's ID is its list position plus one, matching the URI that insert returns.
         */
        private val events = mutableListOf<ContentValues>()

        override fun onCreate(): Boolean = true

        override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?,
        ): Cursor {
            // A null projection gives a cursor with no columns.
            val columns = projection ?: emptyArray()
            val cursor = MatrixCursor(columns)
            val path = uri.pathSegments
            // firstOrNull keeps an empty path from throwing, and unmatched paths return the empty
            // cursor.
            when (path.firstOrNull()) {
                "calendars" -> cursor.addRow(columns.map { column -> calendarColumn(column) })
                "instances" -> {
                    // After the instances and when segments, the URI ends in <begin>/<end>, which
                    // is the query window in milliseconds.
                    val begin = path[2].toLong()
                    val end = path[3].toLong()
                    // Keeps events that overlap the window, meaning they start before its end and
                    // end after its begin. For a window of 0 to 10,000, an event from 5,000 to
                    // 15,000 is kept, while one from 10,000 to 20,000 is not.
                    events.withIndex()
                        .filter { (_, event) ->
                            event.getAsLong(CalendarContract.Events.DTSTART) < end &&
                                event.getAsLong(CalendarContract.Events.DTEND) > begin
                        }
                        .forEach { (index, event) -> cursor.addRow(columns.map { column -> instanceColumn(index + 1L, event, column) }) }
                }
            }
            return cursor
        }

        /**
         * Stores a copy of the values and returns Events.CONTENT_URI with the new list size as ID.
         * The first insert therefore yields …/events/1, which matches EVENT_ID = index + 1 for
         * list index 0.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            events += ContentValues(values)
            return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, events.size.toLong())
        }

        /**
         * Updates and deletes change nothing and report zero rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

        override fun getType(uri: Uri): String? = null

        /**
         * Values of the single calendar row; any unlisted column is null. The owner access level
         * and VISIBLE = 1 describe a writable calendar that is shown.
         */
        private fun calendarColumn(column: String): Any? = when (column) {
            CalendarContract.Calendars._ID -> 1L
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME -> "Личный"
            CalendarContract.Calendars.ACCOUNT_NAME -> "anna@example.com"
            CalendarContract.Calendars.ACCOUNT_TYPE -> "com.google"
            CalendarContract.Calendars.IS_PRIMARY -> 1
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL -> CalendarContract.Calendars.CAL_ACCESS_OWNER
            CalendarContract.Calendars.CALENDAR_COLOR -> 0xFF3366CC.toInt()
            CalendarContract.Calendars.VISIBLE -> 1
            else -> null
        }

        /**
         * Maps an instance column onto the stored event. BEGIN and END come from DTSTART and
         * DTEND, ALL_DAY is always 0, and unlisted columns are null.
         */
        private fun instanceColumn(id: Long, event: ContentValues, column: String): Any? = when (column) {
            CalendarContract.Instances.EVENT_ID -> id
            CalendarContract.Instances.TITLE -> event.getAsString(CalendarContract.Events.TITLE)
            CalendarContract.Instances.BEGIN -> event.getAsLong(CalendarContract.Events.DTSTART)
            CalendarContract.Instances.END -> event.getAsLong(CalendarContract.Events.DTEND)
            CalendarContract.Instances.EVENT_LOCATION -> event.getAsString(CalendarContract.Events.EVENT_LOCATION)
            CalendarContract.Instances.DESCRIPTION -> event.getAsString(CalendarContract.Events.DESCRIPTION)
            CalendarContract.Instances.ALL_DAY -> 0
            CalendarContract.Instances.CALENDAR_ID -> event.getAsLong(CalendarContract.Events.CALENDAR_ID)
            else -> null
        }
    }
}
