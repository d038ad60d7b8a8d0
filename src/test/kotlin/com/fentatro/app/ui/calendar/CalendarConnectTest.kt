/*
 * Runs the whole application through AppUnderTest on a fixed-size screen, against DeviceCalendar,
 * an in-memory calendar provider registered under the com.android.calendar authority. The test
 * signs in, adds the calendar widget, connects the calendar, and then edits, moves and deletes the
 * one seeded event, checking DeviceCalendar.events after each write. DeviceCalendar keeps its
 * state in a companion object, so the test resets it first. Its gate and readers let the test hold
 * agenda reads open while the screen resumes, so the connection's read and a reload overlap before
 * either finishes.
 */
package com.fentatro.app.ui.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fentatro.app.AppUnderTest
import com.fentatro.app.ui.fentatro.addDashboardWidget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The calendar widget leads to the calendar screen, which connects and then edits, moves and deletes an event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarConnectTest {
    @get:Rule
    val app = AppUnderTest()

    /**
     * Waits for the text, then scrolls the first matching node into view before clicking it, for
     * targets that may lie below the visible part of the screen.
     */
    private fun tapScrolled(text: String) {
        app.waitForText(text)
        app.texts(text).onFirst().performScrollTo().performClick()
    }

    @Test
    fun anEventIsEditedMovedAndDeletedAfterConnecting() {
        // The seeded event has ID 1, starts two hours ahead and lasts an hour: start = now +
        // 7,200,000 ms and end = start + 3,600,000 ms.
        val start = System.currentTimeMillis() + 2 * HOUR
        // Companion state outlives a single test, so the events and the read count are reset
        // before seeding.
        DeviceCalendar.events.clear()
        DeviceCalendar.readers.set(0)
        DeviceCalendar.events[1L] = ContentValues().apply {
            put(Events.TITLE, "Встреча с командой")
            put(Events.DTSTART, start)
            put(Events.DTEND, start + HOUR)
            put(Events.CALENDAR_ID, 1L)
            put(Events.ALL_DAY, 0)
        }
        Robolectric.setupContentProvider(DeviceCalendar::class.java, "com.android.calendar")
        app.signIn()
        app.launch()
        app.openTab("Ермолай")
        app.waitForText("Пока тебя не было")
        app.addDashboardWidget("calendar", "Календарь")
        tapScrolled("Подключить")

        app.tapText("Подключить календарь")
        // The user grants both calendar permissions when the system asks. Back from the system's
        // dialog the screen resumes and reloads while the connection still reads the events.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // A closed gate makes every agenda read block inside DeviceCalendar.query until the
        // countDown below.
        DeviceCalendar.gate = CountDownLatch(1)
        app.tapText("Согласиться и продолжить")
        app.waitUntil { DeviceCalendar.readers.get() >= 1 }
        // Cycling the activity to STARTED and back to RESUMED mimics the return from the
        // permission dialog. The second read arrives while the first is still blocked, so both are
        // pending when the gate opens.
        app.scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.waitUntil { DeviceCalendar.readers.get() >= 2 }
        DeviceCalendar.gate.countDown()
        app.waitForText("Календарь подключён")

        app.tapText("Встреча с командой")
        app.compose.onNode(hasSetTextAction() and hasText("Встреча с командой")).performTextReplacement("Встреча с заказчиком")
        app.tapText("На день позже")
        app.tapText("Сохранить")
        app.waitForText("Событие обновлено")
        app.waitForText("Встреча с заказчиком")
        // DeviceCalendar.update merges the saved values over the stored event. Moving one day
        // later therefore leaves DTSTART at start + 86,400,000 ms.
        assertEquals(start + DAY, DeviceCalendar.events.getValue(1L).getAsLong(Events.DTSTART))

        // The note of the update repeats the title, so it is put away first.
        app.tapText("Скрыть")
        // A single matching node shows that the note repeating the title is gone, so the next tap
        // reaches the agenda entry.
        app.waitUntil { app.texts("Встреча с заказчиком").fetchSemanticsNodes().size == 1 }
        app.tapText("Встреча с заказчиком")
        app.tapText("Удалить")
        app.waitForText("Удалить событие?")
        // This second tap on Удалить is made once the confirmation dialog is showing.
        app.tapText("Удалить")
        app.waitForText("Событие удалено")
        // The delete removed the only stored event, so the map is empty.
        assertTrue(DeviceCalendar.events.isEmpty())
    }

    /** The device's calendar provider: one writable calendar and the events kept in [events]. */
    class DeviceCalendar : ContentProvider() {
        companion object {
            /**
             * Keyed by event ID; the test seeds it directly and reads it back after each write.
             */
            val events = ConcurrentHashMap<Long, ContentValues>()
            /** Reads of the agenda wait for this gate; [readers] counts them. */
            @Volatile var gate = CountDownLatch(0)
            /**
             * Counts reads of the instances path; the test waits on it to know how many reads are
             * pending at the gate.
             */
            val readers = AtomicInteger()
        }

        override fun onCreate(): Boolean = true

        /**
         * Chooses a reply by the first path segment. calendars returns the single CALENDAR row,
         * and instances returns the events that overlap the window. events/<id> returns that one
         * event, or nothing for an unknown ID. Any other path yields an empty cursor with the
         * requested columns.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            val columns = projection ?: emptyArray()
            val cursor = MatrixCursor(columns)
            // Instance URIs have the form instances/when/<begin>/<end>, so path[2] and path[3] are
            // the window bounds in milliseconds.
            val path = uri.pathSegments
            // Each instances read counts itself and waits at the gate, for up to 20 seconds,
            // before filtering. An event is kept when it starts before the window's end and ends
            // after its begin. With a window of 10:00 to 12:00, an event from 11:00 to 13:00 is
            // kept, while one ending at 10:00 is not.
            when (path.first()) {
                "calendars" -> cursor.addRow(columns.map { CALENDAR[it] })
                "instances" -> events.also { readers.incrementAndGet(); gate.await(20, TimeUnit.SECONDS) }.filter { (_, event) ->
                    event.getAsLong(Events.DTSTART) < path[3].toLong() && event.getAsLong(Events.DTEND) > path[2].toLong()
                }.forEach { (id, event) ->
                    cursor.addRow(columns.map { column ->
                        when (column) {
                            // EVENT_ID comes from the map key, and BEGIN and END from the stored
                            // start and end. Any other column is looked up under its own name in
                            // the event's values and is null when absent.
                            Instances.EVENT_ID -> id
                            Instances.BEGIN -> event.get(Events.DTSTART)
                            Instances.END -> event.get(Events.DTEND)
                            else -> event.get(column)
                        }
                    })
                }
                "events" -> path.getOrNull(1)?.toLong()?.let(events::get)?.let { event -> cursor.addRow(columns.map(event::get)) }
            }
            return cursor
        }

        /**
         * Takes the event ID from the URI's last segment and merges the new values over the stored
         * ones. Reports 1 row, or 0 when no such event exists.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
            events[uri.lastPathSegment!!.toLong()]?.let { it.putAll(values); 1 } ?: 0

        /**
         * Reports 1 only when an event with that ID was present and removed.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
            if (events.remove(uri.lastPathSegment!!.toLong()) != null) 1 else 0

        /**
         * Nothing is stored, and null tells the caller that no row was created.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun getType(uri: Uri): String? = null
    }

    private companion object {
        /**
         * Milliseconds: HOUR = 3,600,000 and DAY = 86,400,000.
         */
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
        /**
         * Values of the single calendar row; a requested column missing from this map comes back
         * null. The owner access level and visible flag describe a writable calendar that is
         * shown.
         */
        val CALENDAR = mapOf(
            Calendars._ID to 1L,
            Calendars.CALENDAR_DISPLAY_NAME to "Личный",
            Calendars.ACCOUNT_NAME to "anna@example.com",
            Calendars.ACCOUNT_TYPE to "com.google",
            Calendars.IS_PRIMARY to 1,
            Calendars.CALENDAR_ACCESS_LEVEL to Calendars.CAL_ACCESS_OWNER,
            Calendars.VISIBLE to 1,
        )
    }
}
