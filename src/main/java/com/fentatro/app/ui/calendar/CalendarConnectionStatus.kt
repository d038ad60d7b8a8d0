/*
 * Lists four calendar connection states, ordered DISCONNECTED through CONNECTED.
 */
package com.fentatro.app.ui.calendar

enum class CalendarConnectionStatus { DISCONNECTED, PERMISSION_REQUIRED, READ_ONLY, CONNECTED }
