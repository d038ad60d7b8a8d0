/*
 * Immutable snapshot of the session list's refresh flag, busy session or project IDs, feedback
 * messages and an optional feedback deadline.
 */
package com.fentatro.app.ui.sessions

data class SessionListUiState(
    val refreshing: Boolean = false,
    val busySessionId: String? = null,
    val busyProjectId: String? = null,
    val successMessage: String? = null,
    val errorMessage: String? = null,
    val removedSessionId: String? = null,
    val feedbackDeadline: Long? = null,
)
