/*
 * Identifies a calendar permission request by id and whether write access is required.
 */
package com.fentatro.app.ui.chat

data class CalendarPermissionBatch(
    val requestId: Int,
    val requiresWrite: Boolean
)
