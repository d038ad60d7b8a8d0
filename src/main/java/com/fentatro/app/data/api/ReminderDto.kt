/*
 * Models one reminder with a title, optional notes and due time, a completion flag and timestamps.
 */
package com.fentatro.app.data.api

data class ReminderDto(
    val id: String,
    val title: String,
    val notes: String? = null,
    val dueAt: String? = null,
    val completed: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
