/*
 * Tracks onboarding and coach-mark completion per account as integer versions in a Preferences
 * DataStore, under key names built from a hash of each account key. Reads combine the stored
 * preferences with TokenStore.accountKeys and count progress as done when any alias has reached
 * the current version. The mark methods do their edit inside
 * TokenStore.withMatchingActiveAccountAliases and report true only when that call returns true.
 * Stored versions are only ever raised. migrateCompletion copies the higher version from one key
 * to another, and clearCompletionForAccountKeys removes both entries for each alias.
 */
package com.fentatro.app.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fentatro.app.data.prefs.emptyPreferencesCorruptionHandler
import com.fentatro.app.data.prefs.recoverPreferencesRead
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

private val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "fentatro_onboarding",
    corruptionHandler = emptyPreferencesCorruptionHandler(),
)

internal val Context.safeOnboardingData: Flow<Preferences>
    get() = onboardingDataStore.data.recoverPreferencesRead("onboarding preferences")

/**
 * The checks use >=, so raising either constant makes earlier completions count as incomplete
 * again. For example, a coach-mark value of 1 stored under version 2 reads as not done.
 */
private const val CURRENT_ONBOARDING_VERSION = 1
private const val CURRENT_FENTATRO_COACH_MARKS_VERSION = 2

/**
 * Produces "completed_version_" followed by 32 hex characters, so keys that differ only in case or
 * surrounding spaces map to the same name.
 */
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
    // Any single alias at or above the required version is enough, and an empty alias set gives
    // false.
    return accountKeys.any { accountKey -> completedVersion(accountKey) >= requiredVersion }
}

/**
 * The 32 hex characters come from the first 16 digest bytes. Masking with 0xFF stops negative
 * bytes from formatting with sign extension.
 */
internal fun onboardingAccountHash(accountKey: String): String {
    // Preference names carry a truncated SHA-256 of the normalized key instead of the key itself.
    return MessageDigest.getInstance("SHA-256")
        .digest(accountKey.trim().lowercase().toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
        .take(32)
}

/**
 * Account keys are compared trimmed and in lower case, the form onboardingAccountHash hashes.
 */
private fun String.normalizeAccountKey(): String = trim().lowercase()

/**
 * Keys that are blank after trimming are dropped, so they never produce a removal.
 */
private fun String.keepNormalizedKey(): Boolean = isNotBlank()

@Singleton
class OnboardingProgressStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: TokenStore
) {
    // A missing key reads as 0, so an alias that was never marked counts as incomplete. The flow
    // re-emits whenever either the preferences or the alias set changes.
    val completed: Flow<Boolean> = combine(
        context.safeOnboardingData,
        tokenStore.accountKeys
    ) { preferences, aliases ->
        isOnboardingCompletedForAliases(aliases) { alias ->
            preferences[completedVersionKey(alias)] ?: 0
        }
    }

    // Each value carries the alias set it was computed from, together with the result.
    val fentatroCoachMarksProgress: Flow<AccountScopedCompletion> = combine(
        context.safeOnboardingData,
        tokenStore.accountKeys
    ) { preferences, aliases ->
        AccountScopedCompletion(
            aliases,
            areFentatroCoachMarksCompletedForAliases(aliases) { alias ->
                preferences[fentatroCoachMarksVersionKey(alias)] ?: 0
            }
        )
    }

    // Takes a single snapshot, the first combined value, instead of following later changes.
    suspend fun isCompleted(): Boolean = completed.first()

    suspend fun markCompleted(expectedSession: AuthSessionSnapshot): Boolean {
        // A null result from withMatchingActiveAccountAliases becomes false through the == true
        // check.
        return tokenStore.withMatchingActiveAccountAliases(expectedSession) { aliases ->
            context.onboardingDataStore.edit { preferences ->
                preferences.markCompletedUpdate(aliases)
            }
            // Returned only after the DataStore edit has finished without throwing.
            true
        } == true
    }

    suspend fun markFentatroCoachMarksCompleted(expectedSession: AuthSessionSnapshot): Boolean {
        return tokenStore.withMatchingActiveAccountAliases(expectedSession) { aliases ->
            context.onboardingDataStore.edit { preferences ->
                preferences.markFentatroCoachMarksCompletedUpdate(aliases)
            }
            true
        } == true
    }

    suspend fun migrateCompletion(
        fromAccountKey: String,
        toAccountKey: String?
    ) {
        // A null or blank target makes this a no-op. The source key does not need normalizing,
        // because the hash normalizes it.
        if (toAccountKey.isNullOrBlank()) return
        context.onboardingDataStore.edit { preferences ->
            val fromVersion = preferences[completedVersionKey(fromAccountKey)] ?: 0
            val target = completedVersionKey(toAccountKey)
            // The target only moves up. For example, a source of 1 and a target of 0 sets the
            // target to 1, while a source of 0 leaves a target of 1 unchanged.
            if (fromVersion > (preferences[target] ?: 0)) {
                preferences[target] = fromVersion
            }
            val fentatroSeenVersion = preferences[fentatroCoachMarksVersionKey(fromAccountKey)] ?: 0
            val fentatroTarget = fentatroCoachMarksVersionKey(toAccountKey)
            // The coach-mark copy follows the same raise-only rule, inside the same edit as the
            // completion copy.
            if (fentatroSeenVersion > (preferences[fentatroTarget] ?: 0)) {
                preferences[fentatroTarget] = fentatroSeenVersion
            }
        }
    }

    suspend fun clearCompletionForAccountKeys(accountKeys: Set<String>) {
        // Normalizing and deduplicating means {"A", " a "} becomes a single alias, so the same
        // keys are not removed twice.
        val normalized = accountKeys.asSequence()
            .map(String::normalizeAccountKey)
            .filter(String::keepNormalizedKey)
            .distinct()
            .toList()
        // Skips the DataStore write when no usable key remains.
        if (normalized.isEmpty()) return
        context.onboardingDataStore.edit { preferences ->
            normalized.forEach { alias ->
                preferences.remove(completedVersionKey(alias))
                preferences.remove(fentatroCoachMarksVersionKey(alias))
            }
        }
    }

    private fun MutablePreferences.markCompletedUpdate(aliases: Set<String>) {
        aliases.forEach { alias -> raiseVersion(completedVersionKey(alias), CURRENT_ONBOARDING_VERSION) }
    }

    private fun MutablePreferences.markFentatroCoachMarksCompletedUpdate(aliases: Set<String>) {
        aliases.forEach { alias ->
            raiseVersion(fentatroCoachMarksVersionKey(alias), CURRENT_FENTATRO_COACH_MARKS_VERSION)
        }
    }

    /**
     * Versions only move up, so marking never lowers a version that is already higher.
     */
    private fun MutablePreferences.raiseVersion(key: Preferences.Key<Int>, version: Int) {
        if (version > (this[key] ?: 0)) this[key] = version
    }

    private fun completedVersionKey(accountKey: String) =
        intPreferencesKey(onboardingCompletionPreferenceName(accountKey))

    private fun fentatroCoachMarksVersionKey(accountKey: String) =
        intPreferencesKey(fentatroCoachMarksPreferenceName(accountKey))
}
