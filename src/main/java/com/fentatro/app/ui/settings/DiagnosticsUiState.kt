/*
 * Holds the diagnostics screen's state: connection and sync checks, local counts and feedback
 * progress. Nullable values default to null, and buildDiagnosticsReport leaves null entries out of
 * its JSON.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.ui.components.ActionFeedback

data class DiagnosticsUiState(
    val checking: Boolean = false,
    val networkAvailable: Boolean = true,
    val backendAvailable: Boolean? = null,
    val backendLatencyMs: Long? = null,
    val lastSuccessfulSyncMs: Long? = null,
    val localChats: Int = 0,
    val memoryFacts: Int? = null,
    val sharedLinks: Int? = null,
    val error: String? = null,
    val feedbackSubmitting: Boolean = false,
    val feedbackSuccess: String? = null,
    val feedbackError: String? = null,
    val actionFeedback: ActionFeedback? = null,
)
