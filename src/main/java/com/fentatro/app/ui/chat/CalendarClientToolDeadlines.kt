/*
 * Holds two millisecond deadlines for a calendar client tool: execution and delivery.
 */
package com.fentatro.app.ui.chat

data class CalendarClientToolDeadlines(
    val executionAtMillis: Long,
    val deliveryAtMillis: Long
)
