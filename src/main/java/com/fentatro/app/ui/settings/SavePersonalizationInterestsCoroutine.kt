/*
 * Updates the profile interests under the expected session and returns true once updateInterests
 * returns without throwing, which gives SavePersonalizationCoroutine a value it can test.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.auth.AuthSessionSnapshot

internal class SavePersonalizationInterestsCoroutine(
    private val model: SettingsViewModel,
    private val normalizedInterests: List<String>,
    private val expectedSession: AuthSessionSnapshot,
) {
    suspend fun save(): Boolean {
        model.profileRepository.updateInterests(
            interests = normalizedInterests,
            expectedSession = expectedSession,
        )
        return true
    }
}
