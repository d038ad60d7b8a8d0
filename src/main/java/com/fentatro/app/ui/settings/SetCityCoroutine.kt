/*
 * Stores the normalized city through the profile repository and returns true whenever that call
 * returns without throwing.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.auth.AuthSessionSnapshot

suspend fun SettingsViewModel.setCityCoroutine(
    expectedSession: AuthSessionSnapshot,
    normalized: String,
): Boolean {
    profileRepository.updateCity(normalized, expectedSession)
    return true
}
