package com.fentatro.app.domain.models

/**
 * Provider-agnostic mail connection status.
 */
data class MailStatus(
    val connected: Boolean,
    val provider: String?,
    val email: String?,
)
