/*
 * Immutable connection state; email is nullable and separate from the connected flag.
 */
package com.fentatro.app.domain.models

data class GmailStatus(
    val connected: Boolean,
    val email: String?,
)
