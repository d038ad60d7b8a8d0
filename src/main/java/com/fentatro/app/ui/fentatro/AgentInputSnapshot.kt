/*
 * Bundles a user profile, agent preferences and an optional account key into one immutable
 * snapshot.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.data.profile.UserProfile

internal data class AgentInputSnapshot(
    val profile: UserProfile,
    val preferences: AgentPreferences,
    val accountKey: String?,
)
