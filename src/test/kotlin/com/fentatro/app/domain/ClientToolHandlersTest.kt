/*
 * Exercises the reminders and health tool handlers the way tool calls in a chat reply reach them:
 * either as a ToolCall chunk or as a name with an argument map. The reminders handler runs over
 * InMemoryReminderStore, a list-backed store that grants both permissions, so its effects can be
 * checked directly. The health handler runs over a real HealthConnectService under Robolectric,
 * and the test expects it to answer with a denial rather than fail.
 */
package com.fentatro.app.domain

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.domain.health.HealthToolHandler
import com.fentatro.app.domain.reminders.ReminderItem
import com.fentatro.app.domain.reminders.ReminderStore
import com.fentatro.app.domain.reminders.RemindersToolHandler
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Client tool calls from a chat reply, answered by the reminders and health handlers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ClientToolHandlersTest {
    /** Keeps reminders in memory in place of the calendar. */
    private class InMemoryReminderStore : ReminderStore {
        /**
         * Public so the test can inspect the stored reminders.
         */
        val items = mutableListOf<ReminderItem>()

        override fun hasReadPermission(): Boolean = true
        override fun hasWritePermission(): Boolean = true
        /**
         * Returns a copy of every item, whatever its due time or completion.
         */
        override fun listDueToday(): List<ReminderItem> = items.toList()

        override suspend fun addReminder(title: String, dueMillis: Long, notes: String?): Result<Long> {
            // Ids are 1-based insertion positions; since nothing is removed, they stay unique.
            val id = items.size + 1L
            items += ReminderItem(id, title, dueMillis, notes, completed = false)
            return Result.success(id)
        }

        override suspend fun completeReminder(id: Long): Result<Boolean> {
            val index = items.indexOfFirst { it.id == id }
            // An unknown id is reported as a success with false, not as a failure.
            if (index < 0) return Result.success(false)
            items[index] = items[index].copy(completed = true)
            return Result.success(true)
        }
    }

    @Test
    fun remindersToolCallsAddListAndComplete() = runBlocking {
        val store = InMemoryReminderStore()
        val handler = RemindersToolHandler(store)

        val added = handler.handle(
            ChatStreamChunk.ToolCall(
                id = "call-1",
                name = "reminders_add",
                args = mapOf(
                    "title" to "Позвонить маме",
                    "time_iso" to "2026-12-16T18:30:00+03:00",
                    "notes" to "Про выходные",
                ),
            ),
        )
        assertEquals(true, added["created"])
        // A time of 18:30 at +03:00 is expected to become 15:30 UTC, returned in epoch
        // milliseconds.
        assertEquals(Instant.parse("2026-12-16T15:30:00Z").toEpochMilli(), added["dueMillis"])
        assertEquals("Про выходные", store.items.single().notes)

        val listed = handler.handle(ChatStreamChunk.ToolCall("call-2", "reminders_list_due_today"))
        assertEquals(1, listed["count"])

        // The id returned by the add is passed back as a string.
        val completed = handler.handle("reminders_complete", mapOf("id" to added["id"].toString()))
        assertEquals(true, completed["completed"])
        // The store still lists the completed reminder, so a count of zero shows the handler
        // leaves completed ones out.
        assertEquals(0, handler.handle("reminders_list_due_today", emptyMap())["count"])

        // Without time_iso the reminder is not created, and the error names the missing or invalid
        // datetime.
        val withoutTime = handler.handle("reminders_add", mapOf("title" to "Без времени"))
        assertEquals(false, withoutTime["created"])
        assertEquals("missing_or_invalid_iso_datetime", withoutTime["error"])
    }

    @Test
    fun healthToolCallIsAnsweredWhenHealthConnectIsMissing() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val handler = HealthToolHandler(HealthConnectService(context))

        val answer = handler.handle("health_summary", mapOf("period" to "today"))

        // With Health Connect unavailable in the test environment, the call is expected to come
        // back denied with reason not_available.
        assertEquals(true, answer["denied"])
        assertEquals("not_available", answer["reason"])
    }
}
