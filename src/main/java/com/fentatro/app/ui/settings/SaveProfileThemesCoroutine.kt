/*
 * Saves the profile's themes by taking the brief settings, replacing only their themes and sending
 * them back, with both calls tagged by the caller's session epoch.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag

internal suspend fun SettingsViewModel.saveProfileThemesCoroutine(
    expectedSession: AuthSessionSnapshot,
    normalized: List<String>,
): BriefSettingsDto {
    // Both the fetch and the save carry this tag, so they belong to the session the caller saw.
    val tag = AuthSessionTag(expectedSession.epoch)
    // Reuse the cached settings when available, otherwise fetch them first.
    val settings = briefSettingsSnapshot ?: api.getBriefSettings(tag)
    return api.saveBriefSettings(settings.copy(themes = normalized), tag)
}
