/*
 * Turns named chat tool calls into reminder store operations and answers each with a string-keyed
 * result map. A call is routed by name to a private action, which checks the store's read or write
 * permission and then reads its arguments through ordered lists of accepted key aliases. It then
 * calls the store and folds the returned Result into a map with a success flag or an error string.
 * Unknown tool names and missing permissions both produce the same denied-shaped map.
 */
package com.fentatro.app.domain.reminders

import com.fentatro.app.data.api.ChatStreamChunk
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RemindersToolHandler @Inject constructor(
    private val reminderStore: ReminderStore,
) {
    /**
     * Entry point for a stream tool-call chunk; only its name and args are used.
     */
    suspend fun handle(event: ChatStreamChunk.ToolCall): Map<String, Any?> =
        handle(event.name, event.args)

    /**
     * The tool name must match exactly; any other name, including a case variant, returns a denied
     * map with reason unknown_tool instead of throwing.
     */
    suspend fun handle(name: String, args: Map<String, String>): Map<String, Any?> = when (name) {
        "reminders_list_due_today" -> listDueToday()
        "reminders_complete" -> complete(args)
        "reminders_add" -> add(args)
        else -> denied("unknown_tool")
    }

    private suspend fun add(args: Map<String, String>): Map<String, Any?> {
        // Permission is checked before any argument parsing, so a call with bad arguments still
        // reports the permission denial.
        if (!reminderStore.hasWritePermission()) return denied("calendar_permission_denied")
        // Takes the first non-blank alias: {"title":" ", "name":"Buy milk"} skips the blank title
        // and yields "Buy milk". If every alias is missing or whitespace-only, a fixed default
        // title is used, so a missing title never stops the add.
        val title = args.firstString("title", "summary", "name", "task", "text")
            .orEmpty()
            .trim()
            .ifBlank { "Напоминание" }
        // Aliases are tried in this order, and a value that fails to parse does not end the
        // search: with "due" unparseable and "start" valid, start is used. If nothing parses, no
        // reminder is created and the caller gets an error map instead of a guessed time.
        val dueMillis = args.firstIsoMillis(
            "time_iso",
            "timeISO",
            "timeIso",
            "due_iso",
            "dueISO",
            "dueIso",
            "due",
            "datetime",
            "dateTime",
            "start_iso",
            "startISO",
            "startIso",
            "start",
        )
            ?: return mapOf(
                "created" to false,
                "error" to "missing_or_invalid_iso_datetime",
                "message" to "Нужен ISO datetime с timezone offset; относительную дату не придумываю.",
            )

        // Store failures become an error map rather than being rethrown; the exception message is
        // used when it is present.
        return reminderStore.addReminder(
            title = title,
            dueMillis = dueMillis,
            notes = args.firstString("notes", "description", "details"),
        ).fold(
            onSuccess = { id ->
                mapOf(
                    "created" to true,
                    "id" to id,
                    "title" to title,
                    "dueMillis" to dueMillis,
                )
            },
            onFailure = { error ->
                mapOf(
                    "created" to false,
                    "error" to (error.message ?: "reminder_create_failed"),
                )
            },
        )
    }

    /**
     * Not suspending, because the store's listing call is synchronous.
     */
    private fun listDueToday(): Map<String, Any?> {
        if (!reminderStore.hasReadPermission()) return denied("calendar_permission_denied")
        // Completed items are dropped, so every returned entry has completed false; null notes
        // become an empty string.
        val reminders = reminderStore.listDueToday()
            .filterNot { it.completed }
            .map { item ->
                mapOf(
                    "id" to item.id,
                    "title" to item.title,
                    "dueMillis" to item.dueMillis,
                    "notes" to (item.notes ?: ""),
                    "completed" to item.completed,
                )
            }
        // count is the size of the filtered list, not of the store's raw result.
        return mapOf(
            "reminders" to reminders,
            "count" to reminders.size,
        )
    }

    private suspend fun complete(args: Map<String, String>): Map<String, Any?> {
        if (!reminderStore.hasWritePermission()) return denied("calendar_permission_denied")
        // Only the first non-blank alias is converted: {"id":"x","event_id":"42"} picks "x",
        // toLongOrNull gives null, and the call returns missing_reminder_id rather than using 42.
        val id = args.firstString("id", "reminder_id", "eventId", "event_id")
            ?.toLongOrNull()
            ?: return mapOf("completed" to false, "error" to "missing_reminder_id")
        // The store's Boolean is passed through unchanged, so a call that succeeds can still
        // report completed false.
        return reminderStore.completeReminder(id).fold(
            onSuccess = { completed -> mapOf("completed" to completed, "id" to id) },
            onFailure = { error ->
                mapOf(
                    "completed" to false,
                    "id" to id,
                    "error" to (error.message ?: "reminder_complete_failed"),
                )
            },
        )
    }

    /**
     * One refusal shape shared by permission failures and unknown tools.
     */
    private fun denied(reason: String): Map<String, Any?> = mapOf(
        "denied" to true,
        "reason" to reason,
    )

    /**
     * Blank values count as absent, which lets a later alias supply the value.
     */
    private fun Map<String, String>.firstString(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key -> this[key]?.takeIf { it.isNotBlank() } }

    /**
     * A value that fails to parse also counts as absent, and the next key is tried.
     */
    private fun Map<String, String>.firstIsoMillis(vararg keys: String): Long? =
        keys.firstNotNullOfOrNull { key -> this[key]?.takeIf { it.isNotBlank() }?.parseIsoMillis() }

    // Tries instant, zoned, offset and plain date forms in turn; a plain date means start of day in the local zone.
    private fun String.parseIsoMillis(): Long? {
        runCatching { return Instant.parse(this).toEpochMilli() }
        runCatching { return ZonedDateTime.parse(this).toInstant().toEpochMilli() }
        runCatching { return OffsetDateTime.parse(this).toInstant().toEpochMilli() }
        // The zone is read at the time of the call, so the same plain date can map to different
        // millis on devices set to different zones.
        runCatching { return LocalDate.parse(this).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        return null
    }
}
