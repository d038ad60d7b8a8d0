package com.fentatro.app.push

internal const val PUSH_SESSION_PREFERENCES = "fentatro_push_session"
private const val PUSH_ENABLED_KEY = "enabled"
private const val PUSH_SESSION_STARTED_AT_KEY = "session_started_at"

internal fun isPushTimestampForSession(
    sessionStartedAtMillis: Long,
    messageSentAtMillis: Long,
): Boolean {
    // A non-positive start means no session boundary. Otherwise a missing send time fails.
    if (sessionStartedAtMillis <= 0L) return true
    return messageSentAtMillis > 0L && messageSentAtMillis >= sessionStartedAtMillis
}
