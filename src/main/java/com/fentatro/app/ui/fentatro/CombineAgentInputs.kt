/*
 * Packs a profile, preferences and optional account key into one AgentInputSnapshot, the value
 * AgentInputCollector consumes; the body itself never suspends.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.profile.UserProfile

internal suspend inline fun combineAgentInputs(
    profile: UserProfile,
    preferences: AgentPreferences,
    accountKey: String?,
): AgentInputSnapshot =
    AgentInputSnapshot(
        profile = profile,
        preferences = preferences,
        accountKey = accountKey,
    )
