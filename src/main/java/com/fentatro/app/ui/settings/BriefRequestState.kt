/*
 * Tracks one brief request: idle, loading a brief type, done with a session id, or failed with a
 * message.
 */
package com.fentatro.app.ui.settings

sealed interface BriefRequestState {
    data object Idle : BriefRequestState
    data class Loading(val briefType: String) : BriefRequestState
    data class Done(val sessionId: String) : BriefRequestState
    data class Error(val message: String) : BriefRequestState
}
