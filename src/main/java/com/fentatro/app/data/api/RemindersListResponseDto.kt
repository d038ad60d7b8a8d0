/*
 * Wraps the reminders list of a response, which is empty when built in Kotlin without arguments.
 */
package com.fentatro.app.data.api

data class RemindersListResponseDto(
    val reminders: List<ReminderDto> = emptyList(),
)
