/*
 * Reminder storage contract: permission checks, today's due list, and suspending add and complete
 * calls that return Result.
 */
package com.fentatro.app.domain.reminders

interface ReminderStore {
    fun hasReadPermission(): Boolean
    fun hasWritePermission(): Boolean
    fun listDueToday(): List<ReminderItem>
    suspend fun addReminder(title: String, dueMillis: Long, notes: String?): Result<Long>
    suspend fun completeReminder(id: Long): Result<Boolean>
}
