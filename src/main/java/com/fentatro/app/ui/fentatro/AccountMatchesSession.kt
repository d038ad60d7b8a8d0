/*
 * Returns true only for a non-null key found in trustedSessions; null gives false.
 */
package com.fentatro.app.ui.fentatro

internal fun accountMatchesSession(requestedAccountKey: String?, trustedSessions: Set<String>): Boolean =
    requestedAccountKey?.let { trustedSessions.contains(it) } == true
