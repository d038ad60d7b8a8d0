/*
 * Reads and writes events on the device calendar through the Android Calendar Provider. Reminders
 * are stored as short events tagged by a marker in their description. The public event and
 * reminder methods are gated on three things: a disclosure flag kept in private SharedPreferences,
 * the READ_CALENDAR or WRITE_CALENDAR runtime permission, and CALENDAR among the agent's connected
 * services. Updates and moves take their new times from calendarEventTimeMutation and refuse
 * recurring events. The suspending methods run on Dispatchers.IO and return failures as Result
 * values. The disclosure must be accepted and enableIntegration must complete before event and
 * reminder reads return anything.
 */
package com.fentatro.app.data.calendar

import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.data.prefs.AgentPreferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import com.fentatro.app.domain.reminders.ReminderItem
import com.fentatro.app.domain.reminders.ReminderStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Adds the calendar integration to the connected services and waits until the observed
 * preferences confirm it.
 */
internal suspend fun addCalendarIntegrationAndAwaitState(
    agentPreferences: StateFlow<AgentPreferences?>,
    persistConnectedServices: suspend (Set<AgentIntegrationType>) -> Unit
) {
    // Suspends until preferences have loaded, since a null value means they are not yet available.
    val current = agentPreferences.filterNotNull().first()
    // If CALENDAR is already connected, nothing is written, so repeated calls do no work.
    if (current.connectedServices.contains(AgentIntegrationType.CALENDAR)) return

    // Keeps the other connected services and adds CALENDAR to them.
    val desired = current.connectedServices + AgentIntegrationType.CALENDAR
    persistConnectedServices(desired)
    // Suspends until the flow emits a value holding every service in desired. A caller that reads
    // agentPreferences.value right after this returns, such as isIntegrationEnabled, then sees
    // CALENDAR. Using containsAll lets extra services appear without blocking the wait.
    agentPreferences
        .filterNotNull()
        .first { it.connectedServices.containsAll(desired) }
}

internal const val CALENDAR_DISCLOSURE_V1_ACCEPTED_DEFAULT = false

/**
 * True only when the disclosure is accepted and the given system permission is granted; either one
 * alone gives false.
 */
internal fun isCalendarDataAccessAllowed(
    disclosureAccepted: Boolean,
    systemPermissionGranted: Boolean
): Boolean {
    return disclosureAccepted && systemPermissionGranted
}

/**
 * Name of the private SharedPreferences file that holds the disclosure flag, kept separate from
 * AppPreferences.
 */
internal const val CALENDAR_CONSENT_PREFERENCES = "calendar_consent_preferences"
private const val KEY_CALENDAR_DISCLOSURE_V1_ACCEPTED = "calendar_disclosure_v1_accepted"

/**
 * Also serves as the ReminderStore, so reminder callers pass through the same consent and
 * permission gates as event callers.
 */
@Singleton
class CalendarRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appPreferences: AppPreferences,
) : ReminderStore {

    /**
     * Serializes enableIntegration. A second concurrent call waits until the first has seen
     * CALENDAR in the preferences, then returns at the early check instead of writing a set built
     * from stale data.
     */
    private val integrationMutationMutex = Mutex()

    /**
     * The preferences file is opened on first use of the consent flag.
     */
    private val consentPreferences by lazy {
        context.getSharedPreferences(CALENDAR_CONSENT_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * A flag that was never written reads as false, so a fresh install starts without consent.
     */
    fun isDisclosureV1Accepted(): Boolean =
        consentPreferences.getBoolean(KEY_CALENDAR_DISCLOSURE_V1_ACCEPTED, false)

    fun acceptDisclosureV1() {
        consentPreferences.edit { putBoolean(KEY_CALENDAR_DISCLOSURE_V1_ACCEPTED, true) }
    }

    /**
     * Revoking only clears the flag and leaves the connected services as they are. Still,
     * isIntegrationEnabled and all three permission checks turn false at once.
     */
    fun revokeDisclosureV1() {
        consentPreferences.edit { putBoolean(KEY_CALENDAR_DISCLOSURE_V1_ACCEPTED, false) }
    }

    private fun hasSystemReadPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasSystemWritePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Combines the consent flag with READ_CALENDAR, and both are read fresh on each call.
     */
    fun hasPermission(): Boolean = isCalendarDataAccessAllowed(
        isDisclosureV1Accepted(),
        hasSystemReadPermission(),
    )

    /**
     * Same gate, but with WRITE_CALENDAR; a user may hold one permission without the other.
     */
    override fun hasWritePermission(): Boolean = isCalendarDataAccessAllowed(
        isDisclosureV1Accepted(),
        hasSystemWritePermission(),
    )

    override fun hasReadPermission(): Boolean = hasPermission()

    /**
     * Needs both the disclosure flag and CALENDAR in the connected services. If preferences have
     * not loaded yet, the value is null and this returns false.
     */
    fun isIntegrationEnabled(): Boolean =
        isDisclosureV1Accepted() &&
            AgentIntegrationType.CALENDAR in appPreferences.agentPreferences.value?.connectedServices.orEmpty()

    /**
     * Under the mutex, waits until the preference change is visible before returning. It does not
     * touch the disclosure flag or request runtime permissions.
     */
    suspend fun enableIntegration() {
        integrationMutationMutex.withLock {
            addCalendarIntegrationAndAwaitState(
                appPreferences.agentPreferences,
                appPreferences::setAgentConnectedServices,
            )
        }
    }

    /**
     * Gate for every event and reminder read: the integration is on, consent is given and
     * READ_CALENDAR is granted.
     */
    fun isConnected(): Boolean = isIntegrationEnabled() && hasReadPermission()

    fun eventsForTodayAndTomorrow(): List<CalendarEvent> {
        if (!isConnected()) return emptyList()
        val zone = ZoneId.systemDefault()
        // The window starts at local midnight today and ends at local midnight two days later,
        // covering today and tomorrow. On a daylight-saving change day it spans 47 or 49 hours
        // rather than 48.
        val fromMillis = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val toMillis = LocalDate.now(zone)
            .plusDays(2)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return eventsBetween(fromMillis, toMillis)
    }

    fun eventsForNextDays(days: Long = 7): List<CalendarEvent> {
        if (!isConnected()) return emptyList()
        // Clamped to 1..31 days, so 0 becomes 1 and 90 becomes 31. The window runs from local
        // midnight today to local midnight safeDays later.
        val safeDays = days.coerceIn(1L, 31L)
        val zone = ZoneId.systemDefault()
        val fromMillis = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val toMillis = LocalDate.now(zone)
            .plusDays(safeDays)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return eventsBetween(fromMillis, toMillis)
    }

    fun eventsBetween(startMillis: Long, endMillis: Long): List<CalendarEvent> {
        // An empty or inverted range returns nothing without running a query.
        if (!isConnected() || endMillis <= startMillis) return emptyList()
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_ID,
        )
        // Calendars are loaded first to attach name, account and color to each event.
        // availableCalendars lists only visible calendars, so events from hidden calendars carry
        // null for these fields.
        val calendarsById = availableCalendars().associateBy { it.id }
        // Instances holds one row per occurrence, so a recurring event expands into several
        // CalendarEvent items. They share one id and each has its own start and end within the
        // range.
        CalendarContract.Instances.query(
            context.contentResolver,
            projection,
            startMillis,
            endMillis,
        ).use { cursor ->
            if (cursor == null) return emptyList()

            // A missing column throws here, and this method does not catch it.
            val idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
            val titleIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val beginIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            val endIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END)
            val locationIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION)
            val descriptionIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION)
            val rruleIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.RRULE)
            val allDayIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
            val calendarIdIdx = cursor.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)

            val events = mutableListOf<CalendarEvent>()
            while (cursor.moveToNext()) {
                val start = cursor.getLong(beginIdx)
                val calendarId = cursor.getLong(calendarIdIdx)
                val source = calendarsById[calendarId]
                // A blank title becomes a fixed placeholder, and a null end gives a zero-length
                // event at its start. Blank location and notes become null, and any non-blank
                // RRULE marks the item as recurring.
                events.add(
                    CalendarEvent(
                        id = cursor.getLong(idIdx),
                        title = cursor.getString(titleIdx).orEmpty().ifBlank { "Без названия" },
                        startTime = start,
                        endTime = if (cursor.isNull(endIdx)) start else cursor.getLong(endIdx),
                        location = cursor.getString(locationIdx)?.ifBlank { null },
                        isAllDay = cursor.getInt(allDayIdx) == 1,
                        calendarId = calendarId,
                        calendarName = source?.displayName,
                        accountName = source?.accountName,
                        calendarColor = source?.color,
                        notes = cursor.getString(descriptionIdx)?.ifBlank { null },
                        isRecurring = cursor.getString(rruleIdx).orEmpty().isNotBlank(),
                    )
                )
            }
            // No sort order was requested from the provider, so events are sorted by start here.
            // sortedBy is stable, so equal starts keep the provider's order.
            return events.sortedBy { it.startTime }
        }
    }

    fun availableCalendars(): List<CalendarSource> {
        // Requires consent and READ_CALENDAR but not the connected-service entry, so calendars can
        // be listed before enableIntegration.
        if (!hasReadPermission()) return emptyList()
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CALENDAR_COLOR,
        )
        // Only visible calendars are returned, primary ones first, then ordered by display name
        // ignoring case.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.VISIBLE} = 1",
            null,
            "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} COLLATE NOCASE",
        ).use { cursor ->
            if (cursor == null) return emptyList()

            val idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            val displayNameIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            val accountNameIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME)
            val accountTypeIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE)
            val primaryIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.IS_PRIMARY)
            val accessIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            val colorIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR)

            return buildList {
                while (cursor.moveToNext()) {
                    // A blank account name gets a placeholder label, and a blank account type
                    // becomes null.
                    val accountName = cursor.getString(accountNameIdx).orEmpty()
                    // Contributor access or higher counts as writable, the same threshold used by
                    // requireWritableCalendar and firstWritableCalendarId.
                    add(
                        CalendarSource(
                            id = cursor.getLong(idIdx),
                            displayName = cursor.getString(displayNameIdx).orEmpty().ifBlank { "Календарь" },
                            accountName = accountName.ifBlank { "На устройстве" },
                            accountType = cursor.getString(accountTypeIdx)?.ifBlank { null },
                            isPrimary = cursor.getInt(primaryIdx) == 1,
                            canWrite = cursor.getInt(accessIdx) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                            color = if (cursor.isNull(colorIdx)) null else cursor.getInt(colorIdx),
                        )
                    )
                }
            }
        }
    }

    /**
     * Inserts a new timed event in the first writable calendar. The checks throw
     * IllegalStateException inside runCatching, so missing consent, a missing service entry or a
     * missing permission comes back as Result.failure.
     */
    suspend fun createEvent(
        title: String,
        startMillis: Long,
        endMillis: Long?,
        notes: String?,
        location: String?,
    ): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            check(isIntegrationEnabled()) { "Календарь не подключён к Ермолаю" }
            check(hasReadPermission()) { "Нет разрешения READ_CALENDAR" }
            check(hasWritePermission()) { "Нет разрешения WRITE_CALENDAR" }

            // The target is chosen by firstWritableCalendarId: a visible calendar with contributor
            // access or more, primary first.
            val calendarId = firstWritableCalendarId() ?: error("Нет доступного календаря для записи")
            val safeTitle = title.trim().ifBlank { "Напоминание" }
            // A null end, or one not after the start, gives one hour: a start of 10:00 with an end
            // of 10:00 becomes 10:00 to 11:00 (start + 3,600,000).
            val safeEnd = endMillis
                ?.takeIf { it > startMillis }
                ?: (startMillis + DEFAULT_EVENT_DURATION_MS)

            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.DTSTART, startMillis)
                put(CalendarContract.Events.DTEND, safeEnd)
                // Timed events are stored in the device's current default zone.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.TITLE, safeTitle)
                // Blank notes and location are left out rather than stored, and non-blank values
                // are stored as given, without trimming.
                if (!notes.isNullOrBlank()) put(CalendarContract.Events.DESCRIPTION, notes)
                if (!location.isNullOrBlank()) put(CalendarContract.Events.EVENT_LOCATION, location)
            }

            // insert returns the new row's Uri, and the event id is its last path segment. A null
            // Uri or a non-numeric segment fails the Result.
            val inserted = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                ?: error("CalendarProvider не вернул event uri")
            inserted.lastPathSegment?.toLongOrNull() ?: error("Не удалось прочитать eventId")
        }
    }

    /**
     * Rewrites every editable field of one non-recurring event, and can move it to another
     * calendar through calendarId. Returns true when the provider reports at least one updated
     * row.
     */
    suspend fun updateEvent(
        eventId: Long,
        title: String,
        startMillis: Long,
        endMillis: Long?,
        notes: String?,
        location: String?,
        isAllDay: Boolean,
        calendarId: Long? = null,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            requireCalendarMutationAccess()
            // Ids of 0 or less fail before any query runs.
            require(eventId > 0L) { "Некорректный eventId" }

            // The current row supplies the source calendar, the recurrence flag and the existing
            // length used when endMillis is missing.
            val metadata = calendarEventMetadata(eventId)
                ?: error("Событие не найдено")
            // Recurring series are refused. As a result, calendarEventTimeMutation is only reached
            // with isRecurring false and always yields an end and no duration here.
            check(!metadata.isRecurring) { "Повторяющуюся серию нужно изменить в календаре устройства" }
            // Both the source and the target calendar must allow contributor access. With
            // calendarId null they are the same calendar, and it is checked twice.
            requireWritableCalendar(metadata.calendarId)

            val targetCalendarId = calendarId ?: metadata.calendarId
            require(targetCalendarId > 0L) { "Некорректный calendarId" }
            requireWritableCalendar(targetCalendarId)

            val timeZone = ZoneId.systemDefault()
            // isAllDay comes from the caller, so an update can switch an event between timed and
            // all-day. All-day starts are snapped to UTC midnight.
            val timeMutation = calendarEventTimeMutation(
                startMillis,
                endMillis,
                isAllDay,
                metadata,
                timeZone,
                DEFAULT_EVENT_DURATION_MS,
            )
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, targetCalendarId)
                put(CalendarContract.Events.TITLE, title.trim().ifBlank { "Без названия" })
                put(CalendarContract.Events.DTSTART, timeMutation.startMillis)
                // putNull clears any leftover DTEND or DURATION, so the row never carries both.
                timeMutation.endMillis?.let { put(CalendarContract.Events.DTEND, it) }
                    ?: putNull(CalendarContract.Events.DTEND)
                timeMutation.duration?.let { put(CalendarContract.Events.DURATION, it) }
                    ?: putNull(CalendarContract.Events.DURATION)
                put(CalendarContract.Events.EVENT_TIMEZONE, timeMutation.timeZone)
                // The end zone is set to the same zone as the start.
                put(CalendarContract.Events.EVENT_END_TIMEZONE, timeMutation.timeZone)
                put(CalendarContract.Events.ALL_DAY, if (timeMutation.isAllDay) 1 else 0)
                // Null or blank notes and location clear the stored columns, whereas createEvent
                // leaves them out.
                normalizedCalendarText(notes)?.let { put(CalendarContract.Events.DESCRIPTION, it) }
                    ?: putNull(CalendarContract.Events.DESCRIPTION)
                normalizedCalendarText(location)?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
                    ?: putNull(CalendarContract.Events.EVENT_LOCATION)
            }
            // Updates the row addressed by the event URI. Zero updated rows gives false, not a
            // failure.
            context.contentResolver.update(calendarEventUri(eventId), values, null, null) > 0
        }
    }

    /**
     * Changes only the times of one non-recurring event, keeping its title, notes, location,
     * calendar and all-day flag.
     */
    suspend fun moveEvent(
        eventId: Long,
        startMillis: Long,
        endMillis: Long?,
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            requireCalendarMutationAccess()
            require(eventId > 0L) { "Некорректный eventId" }

            val metadata = calendarEventMetadata(eventId) ?: error("Событие не найдено")
            check(!metadata.isRecurring) { "Повторяющуюся серию нужно изменить в календаре устройства" }
            requireWritableCalendar(metadata.calendarId)

            val timeZone = ZoneId.systemDefault()
            // The stored all-day flag is reused, so an all-day event stays all-day and its new
            // start is snapped to a UTC date.
            val timeMutation = calendarEventTimeMutation(
                startMillis,
                endMillis,
                metadata.isAllDay,
                metadata,
                timeZone,
                DEFAULT_EVENT_DURATION_MS,
            )
            // Only the time and zone columns are written, and ALL_DAY is left unchanged.
            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, timeMutation.startMillis)
                timeMutation.endMillis?.let { put(CalendarContract.Events.DTEND, it) }
                    ?: putNull(CalendarContract.Events.DTEND)
                timeMutation.duration?.let { put(CalendarContract.Events.DURATION, it) }
                    ?: putNull(CalendarContract.Events.DURATION)
                put(CalendarContract.Events.EVENT_TIMEZONE, timeMutation.timeZone)
                put(CalendarContract.Events.EVENT_END_TIMEZONE, timeMutation.timeZone)
            }
            context.contentResolver.update(calendarEventUri(eventId), values, null, null) > 0
        }
    }

    /**
     * Deletes one non-recurring event from a writable calendar and returns true when a row was
     * removed.
     */
    suspend fun deleteEvent(eventId: Long): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            requireCalendarMutationAccess()
            require(eventId > 0L) { "Некорректный eventId" }

            val metadata = calendarEventMetadata(eventId) ?: error("Событие не найдено")
            check(!metadata.isRecurring) { "Повторяющуюся серию нужно удалить в календаре устройства" }
            requireWritableCalendar(metadata.calendarId)
            context.contentResolver.delete(calendarEventUri(eventId), null, null) > 0
        }
    }

    /**
     * Stores a reminder as a 15-minute event tagged by the marker in its description, plus one
     * alert row so the device notifies at the start time.
     */
    override suspend fun addReminder(
        title: String,
        dueMillis: Long,
        notes: String?,
    ): Result<Long> = withContext(Dispatchers.IO) {
        runCatching {
            // Same three checks as requireCalendarMutationAccess.
            check(isIntegrationEnabled()) { "Календарь не подключён к Ермолаю" }
            check(hasReadPermission()) { "Нет разрешения READ_CALENDAR" }
            check(hasWritePermission()) { "Нет разрешения WRITE_CALENDAR" }

            val calendarId = firstWritableCalendarId() ?: error("Нет доступного календаря для записи")
            val safeTitle = title.trim().ifBlank { "Напоминание" }
            // With notes "buy milk" the stored text is "FENTATRO_REMINDER\nbuy milk". With no notes
            // it is the marker plus a trailing newline.
            val safeDescription = buildString {
                append(FENTATRO_REMINDER_MARKER)
                append('\n')
                if (!notes.isNullOrBlank()) append(notes.trim())
            }

            val eventValues = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.DTSTART, dueMillis)
                // A due time of 09:00 gives an event from 09:00 to 09:15 (due + 900,000).
                put(CalendarContract.Events.DTEND, dueMillis + DEFAULT_REMINDER_EVENT_DURATION_MS)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(CalendarContract.Events.TITLE, safeTitle)
                put(CalendarContract.Events.DESCRIPTION, safeDescription)
                // HAS_ALARM = 1 marks the event as having reminder rows. The row itself is
                // inserted below, once the event id is known.
                put(CalendarContract.Events.HAS_ALARM, 1)
            }

            val inserted = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, eventValues)
                ?: error("CalendarProvider не вернул event uri")
            val eventId = inserted.lastPathSegment?.toLongOrNull() ?: error("Не удалось прочитать eventId")

            val reminderValues = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                // MINUTES 0 fires the alert at the event start, which is dueMillis.
                put(CalendarContract.Reminders.MINUTES, 0)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }
            context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
                ?: error("CalendarProvider не создал reminder")

            // The event id also serves as the reminder id, used by completeReminder and
            // ReminderItem.id.
            eventId
        }
    }

    /**
     * Returns open reminders whose stored start falls between local midnight today and local
     * midnight tomorrow.
     */
    override fun listDueToday(): List<ReminderItem> {
        if (!isConnected()) return emptyList()
        val zone = ZoneId.systemDefault()
        val startMillis = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val endMillis = LocalDate.now(zone)
            .plusDays(1)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return remindersBetween(startMillis, endMillis, includeCompleted = false)
    }

    fun remindersForNextWeek(): List<ReminderItem> {
        if (!isConnected()) return emptyList()
        val zone = ZoneId.systemDefault()
        val fromMillis = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        // Eight days from today's midnight cover today plus the next seven days, and completed
        // reminders are included.
        val toMillis = LocalDate.now(zone)
            .plusDays(8)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return remindersBetween(fromMillis, toMillis, includeCompleted = true)
    }

    /**
     * Queries the Events table directly, so each reminder appears once, by its stored DTSTART.
     * Callers check isConnected before calling this.
     */
    private fun remindersBetween(
        fromMillis: Long,
        toMillis: Long,
        includeCompleted: Boolean,
    ): List<ReminderItem> {
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DESCRIPTION,
        )
        // Values are passed as selection arguments, and the third one is a LIKE pattern matching
        // the marker anywhere in the description.
        val selectionArgs = arrayOf(
            fromMillis.toString(),
            toMillis.toString(),
            "%$FENTATRO_REMINDER_MARKER%",
        )
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            "${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} < ? AND ${CalendarContract.Events.DESCRIPTION} LIKE ?",
            selectionArgs,
            "${CalendarContract.Events.DTSTART} ASC",
        ).use { cursor ->
            if (cursor == null) return emptyList()

            val idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)
            val titleIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE)
            val dueIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)
            val descriptionIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)

            val result = mutableListOf<ReminderItem>()
            while (cursor.moveToNext()) {
                val rawDescription = cursor.getString(descriptionIdx).orEmpty()
                // A plain substring test, so the completed marker anywhere in the text marks the
                // reminder as done.
                val isCompleted = rawDescription.contains(FENTATRO_REMINDER_COMPLETED_MARKER)
                // When includeCompleted is false, done reminders are skipped here rather than in
                // the SQL.
                if (!includeCompleted && isCompleted) continue
                // notes drops only lines exactly equal to a marker. "FENTATRO_REMINDER\npay
                // rent\nFENTATRO_REMINDER_COMPLETED" yields "pay rent", and a bare marker with a
                // trailing newline yields null.
                result.add(
                    ReminderItem(
                        id = cursor.getLong(idIdx),
                        title = cursor.getString(titleIdx).orEmpty().ifBlank { "Напоминание" },
                        dueMillis = cursor.getLong(dueIdx),
                        notes = rawDescription
                            .lineSequence()
                            .filterNot { it == FENTATRO_REMINDER_MARKER || it == FENTATRO_REMINDER_COMPLETED_MARKER }
                            .joinToString("\n")
                            .ifBlank { null },
                        completed = isCompleted,
                    )
                )
            }
            return result
        }
    }

    /**
     * Marks a reminder as done by appending the completed marker on its own line. Returns true
     * when the row was updated.
     */
    override suspend fun completeReminder(id: Long): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            check(isIntegrationEnabled()) { "Календарь не подключён к Ермолаю" }
            check(hasReadPermission()) { "Нет разрешения READ_CALENDAR" }
            check(hasWritePermission()) { "Нет разрешения WRITE_CALENDAR" }

            // A missing row and a null cursor both end in the not-found failure.
            val existing = reminderDescription(id) ?: error("Напоминание не найдено")
            check(existing.contains(FENTATRO_REMINDER_MARKER)) { "Это событие не является напоминанием Ермолая" }
            // Text that is already completed is written back unchanged, so repeated calls never
            // add a second marker.
            val updatedDescription = if (existing.contains(FENTATRO_REMINDER_COMPLETED_MARKER)) {
                existing
            } else {
                "$existing\n$FENTATRO_REMINDER_COMPLETED_MARKER"
            }
            val values = ContentValues().apply {
                put(CalendarContract.Events.DESCRIPTION, updatedDescription)
            }
            // The row is addressed by an _ID selection on the Events table, not by an appended-id
            // URI.
            context.contentResolver.update(
                CalendarContract.Events.CONTENT_URI,
                values,
                "${CalendarContract.Events._ID} = ?",
                arrayOf(id.toString()),
            ) > 0
        }
    }

    /**
     * Returns null when not connected, when the cursor is null, or when no row has this id. A null
     * description reads as an empty string.
     */
    private fun reminderDescription(id: Long): String? {
        if (!isConnected()) return null
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events.DESCRIPTION),
            "${CalendarContract.Events._ID} = ?",
            arrayOf(id.toString()),
            null,
        ).use { cursor ->
            if (cursor == null) return null
            val idx = cursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)
            return if (cursor.moveToFirst()) cursor.getString(idx).orEmpty() else null
        }
    }

    /**
     * Throws IllegalStateException at the first failing check. Callers run it inside runCatching,
     * so it surfaces as Result.failure.
     */
    private fun requireCalendarMutationAccess() {
        check(isIntegrationEnabled()) { "Календарь не подключён к Ермолаю" }
        check(hasReadPermission()) { "Нет разрешения READ_CALENDAR" }
        check(hasWritePermission()) { "Нет разрешения WRITE_CALENDAR" }
    }

    /**
     * Loads, from one event row, what calendarEventTimeMutation and the mutation checks need.
     * Returns null when the cursor is null or the id has no row. Column lookups run before
     * moveToFirst, so a missing column throws even for an absent event.
     */
    private fun calendarEventMetadata(eventId: Long): ExistingCalendarEventMetadata? {
        val projection = arrayOf(
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.ALL_DAY,
        )
        context.contentResolver.query(calendarEventUri(eventId), projection, null, null, null).use { cursor ->
            if (cursor == null) return null
            val calendarIdIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID)
            val startIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART)
            val endIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.DTEND)
            val durationIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.DURATION)
            val rruleIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.RRULE)
            val allDayIdx = cursor.getColumnIndexOrThrow(CalendarContract.Events.ALL_DAY)
            if (!cursor.moveToFirst()) return null
            // A null DTEND stays null and a blank DURATION becomes null, so calendarDurationMillis
            // can fall back from one to the other. Any non-blank RRULE counts as recurring.
            return ExistingCalendarEventMetadata(
                calendarId = cursor.getLong(calendarIdIdx),
                startMillis = cursor.getLong(startIdx),
                endMillis = if (cursor.isNull(endIdx)) null else cursor.getLong(endIdx),
                duration = cursor.getString(durationIdx)?.ifBlank { null },
                isRecurring = !cursor.getString(rruleIdx).isNullOrBlank(),
                isAllDay = cursor.getInt(allDayIdx) == 1,
            )
        }
    }

    /**
     * Throws unless the calendar row exists with an access level of contributor or higher. A null
     * cursor or a missing row counts as read-only. Visibility is not checked here.
     */
    private fun requireWritableCalendar(calendarId: Long) {
        val uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId)
        val canWrite = context.contentResolver.query(
            uri,
            arrayOf(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
            null,
            null,
            null,
        )?.use { cursor ->
            val accessIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            cursor.moveToFirst() && cursor.getInt(accessIdx) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
        } ?: false
        check(canWrite) { "Календарь доступен только для чтения" }
    }

    private fun calendarEventUri(eventId: Long): Uri =
        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)

    /**
     * Picks the calendar for new events: visible, with contributor access or more, primary first,
     * then lowest id. Returns null without consent and READ_CALENDAR, or when no calendar
     * qualifies.
     */
    private fun firstWritableCalendarId(): Long? {
        if (!hasReadPermission()) return null
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.VISIBLE} = 1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars._ID} ASC",
        ).use { cursor ->
            if (cursor == null) return null
            val idIdx = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
            return if (cursor.moveToFirst()) {
                cursor.getLong(idIdx)
            } else {
                null
            }
        }
    }

    companion object {
        /**
         * One hour, 3,600,000 ms: the fallback event length in createEvent and
         * calendarEventTimeMutation.
         */
        private const val DEFAULT_EVENT_DURATION_MS = 60 * 60 * 1000L
        /**
         * Fifteen minutes, 900,000 ms: the length of each reminder event.
         */
        private const val DEFAULT_REMINDER_EVENT_DURATION_MS = 15 * 60 * 1000L
        /**
         * The first line of every reminder description. remindersBetween and completeReminder use
         * it to pick reminder events out from ordinary ones.
         */
        private const val FENTATRO_REMINDER_MARKER = "FENTATRO_REMINDER"
        /**
         * This value begins with FENTATRO_REMINDER_MARKER, so any text holding the completed marker
         * also "contains" the plain marker. The LIKE filter in remindersBetween and the check in
         * completeReminder therefore match both completed and open reminders. Only the exact-line
         * filter there tells them apart.
         */
        private const val FENTATRO_REMINDER_COMPLETED_MARKER = "FENTATRO_REMINDER_COMPLETED"
    }
}
