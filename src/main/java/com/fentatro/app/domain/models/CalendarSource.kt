/*
 * Describes one calendar with its account, write permission, primary flag and optional color.
 */
package com.fentatro.app.domain.models

data class CalendarSource(
    val id: Long,
    val displayName: String,
    val accountName: String,
    val accountType: String?,
    val isPrimary: Boolean,
    val canWrite: Boolean,
    val color: Int?
)
