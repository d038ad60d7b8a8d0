/*
 * Holds display flags and an optional state description for one session row's response progress.
 */
package com.fentatro.app.ui.sessions

data class SessionResponseProgressRowPolicy(
    val showProgressText: Boolean,
    val showActivityIndicator: Boolean,
    val showUpdatedDot: Boolean,
    val emphasizeTitle: Boolean,
    val stateDescription: String?,
)
