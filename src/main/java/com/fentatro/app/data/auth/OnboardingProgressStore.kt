package com.fentatro.app.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.fentatro.app.data.prefs.emptyPreferencesCorruptionHandler
import com.fentatro.app.data.prefs.recoverPreferencesRead
import kotlinx.coroutines.flow.Flow
import java.security.MessageDigest

private val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "fentatro_onboarding",
    corruptionHandler = emptyPreferencesCorruptionHandler(),
)

internal val Context.safeOnboardingData: Flow<Preferences>
    get() = onboardingDataStore.data.recoverPreferencesRead("onboarding preferences")

private const val CURRENT_ONBOARDING_VERSION = 1
/**
 * Raising either version makes every lower stored value count as incomplete.
 */
private const val CURRENT_FENTATRO_COACH_MARKS_VERSION = 2

internal fun onboardingCompletionPreferenceName(accountKey: String): String =
    "completed_version_${onboardingAccountHash(accountKey)}"

internal fun fentatroCoachMarksPreferenceName(accountKey: String): String =
    "fentatro_coach_marks_version_${onboardingAccountHash(accountKey)}"

internal fun isOnboardingCompletedForAliases(
    accountKeys: Set<String>,
    completedVersion: (String) -> Int,
): Boolean = isVersionedProgressCompletedForAliases(
    accountKeys = accountKeys,
    requiredVersion = CURRENT_ONBOARDING_VERSION,
    completedVersion = completedVersion,
)

internal fun areFentatroCoachMarksCompletedForAliases(
    accountKeys: Set<String>,
    completedVersion: (String) -> Int,
): Boolean = isVersionedProgressCompletedForAliases(
    accountKeys = accountKeys,
    requiredVersion = CURRENT_FENTATRO_COACH_MARKS_VERSION,
    completedVersion = completedVersion,
)

internal fun isVersionedProgressCompletedForAliases(
    accountKeys: Set<String>,
    requiredVersion: Int,
    completedVersion: (String) -> Int,
): Boolean {
    // An empty set yields false. Any single alias that stored the required version or a higher one
    // counts as completed.
    return accountKeys.any { accountKey -> completedVersion(accountKey) >= requiredVersion }
}

/**
 * Trimming and lowercasing make " A@B " and "a@b" share a name. The 0xFF mask keeps negative bytes
 * as two hex digits, and 32 hex characters keep 16 of the 32 digest bytes.
 */
internal fun onboardingAccountHash(accountKey: String): String {
    // Preference names carry a truncated SHA-256 of the normalized key instead of the key itself.
    return MessageDigest.getInstance("SHA-256")
        .digest(accountKey.trim().lowercase().toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
        .take(32)
}
