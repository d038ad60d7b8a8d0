/*
 * Enumerates the five categories an agent push message can carry.
 */
package com.fentatro.app.push

internal enum class AgentPushCategory {
    CRITICAL,
    RECOMMENDATION,
    DAILY_SUMMARY,
    INTEGRATION,
    OTHER,
}
