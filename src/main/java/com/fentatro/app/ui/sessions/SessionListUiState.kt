package com.fentatro.app.ui.sessions

/**
 * Null fields mean nothing is busy or no feedback is pending.
 */
data class SessionListUiState(
    val refreshing: Boolean = false,
    val busySessionId: String? = null,
    val busyProjectId: String? = null,
    val message: String? = null,
    val error: String? = null,
    val deletedSessionId: String? = null,
    val feedbackExpiresAtMillis: Long? = null,
)
