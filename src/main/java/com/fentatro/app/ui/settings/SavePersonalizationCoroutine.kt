/*
 * Saves interests and profession for one auth session. Interests go through the profile repository
 * only while that session is still the active one. The profession is then written to brief
 * settings tagged with the session's epoch, and the resulting settings are returned.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag

internal class SavePersonalizationCoroutine(
    private val model: SettingsViewModel,
    private val expectedSession: AuthSessionSnapshot,
    private val normalizedProfession: String,
    private val normalizedInterests: List<String>,
) {
    suspend fun save(): BriefSettingsDto {
        // A null result from withMatchingActiveSession compares unequal to true, so check then
        // throws IllegalStateException.
        val changedActiveSession = model.tokenStore.withMatchingActiveSession(expectedSession) {
            SavePersonalizationInterestsCoroutine(
                model = model,
                normalizedInterests = normalizedInterests,
                expectedSession = expectedSession,
            ).save()
        } == true
        check(changedActiveSession) { "Account changed while saving the profile" }
        val authTag = AuthSessionTag(expectedSession.epoch)
        val current = model.briefSettingsSnapshot ?: model.api.getBriefSettings(authTag)
        // Compares normalized values, so a profession that differs only by normalization skips the
        // network write and returns the current settings unchanged.
        return if (normalizeProfileProfession(current.profession) == normalizedProfession) {
            current
        } else {
            model.api.saveBriefSettings(current.copy(profession = normalizedProfession), authTag)
        }
    }
}
