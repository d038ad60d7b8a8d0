/*
 * One snapshot calendar event; start is required, end and location optional.
 */
package com.fentatro.app.data.api

data class BriefSnapshotCalendarEvent(
    val id: String,
    val title: String,
    val start: String,
    val end: String? = null,
    val location: String? = null,
)
