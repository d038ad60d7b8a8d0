/*
 * Reports whether Gmail is connected and, if available, the linked address.
 */
package com.fentatro.app.data.api

data class GmailStatusDto(
    val connected: Boolean,
    val email: String?
)
