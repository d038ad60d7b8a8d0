package com.fentatro.app.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

@Singleton
class OnboardingProgressStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tokenStore: TokenStore
) {
    /**
     * Re-evaluates whenever either the stored preferences or the account keys change; an alias
     * with no stored version reads as 0.
     */
    val completed: Flow<Boolean> = combine(
        context.getSafeOnboardingData(),
        tokenStore.accountKeys
    ) { preferences, aliases ->
        isOnboardingCompletedForAliases(aliases) { alias ->
            preferences[completedVersionKey(alias)] ?: 0
        }
    }

    val fentatroCoachMarksProgress: Flow<AccountScopedCompletion> = combine(
        context.getSafeOnboardingData(),
        tokenStore.accountKeys
    ) { preferences, aliases ->
        AccountScopedCompletion(
            aliases,
            areFentatroCoachMarksCompletedForAliases(aliases) { alias ->
                preferences[fentatroCoachMarksVersionKey(alias)] ?: 0
            }
        )
    }

    suspend fun isCompleted(): Boolean = completed.first()

    suspend fun markCompleted(expectedSession: AuthSessionSnapshot): Boolean {
        return tokenStore.withMatchingActiveAccountAliases(expectedSession) { aliases ->
            context.onboardingDataStore.edit { preferences ->
                preferences.markCompletedUpdate(aliases)
            }
            // The comparison with true makes any null result of the call yield false, so callers
            // always get a plain Boolean.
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
        // A null or blank target leaves the store untouched, with no edit at all.
        if (toAccountKey.isNullOrBlank()) return
        context.onboardingDataStore.edit { preferences ->
            val fromVersion = preferences[completedVersionKey(fromAccountKey)] ?: 0
            val target = completedVersionKey(toAccountKey)
            // Versions only move up, so migrating never lowers a target that already records a
            // higher version; a missing source reads as 0 and writes nothing.
            if (fromVersion > (preferences[target] ?: 0)) {
                preferences[target] = fromVersion
            }
            val fentatroSeenVersion = preferences[fentatroCoachMarksVersionKey(fromAccountKey)] ?: 0
            val fentatroTarget = fentatroCoachMarksVersionKey(toAccountKey)
            if (fentatroSeenVersion > (preferences[fentatroTarget] ?: 0)) {
                preferences[fentatroTarget] = fentatroSeenVersion
            }
        }
    }

    suspend fun clearCompletionForAccountKeys(accountKeys: Set<String>) {
        // Keys are normalized and deduplicated first, so different spellings of one account clear
        // the same entries.
        val normalized = accountKeys.asSequence()
            .map(String::normalizeAccountKey)
            .filter(String::keepNormalizedKey)
            .distinct()
            .toList()
        // Skips the edit entirely when no key survives normalization.
        if (normalized.isEmpty()) return
        context.onboardingDataStore.edit { preferences ->
            normalized.forEach { alias ->
                preferences.remove(completedVersionKey(alias))
                preferences.remove(fentatroCoachMarksVersionKey(alias))
            }
        }
    }

    private fun completedVersionKey(accountKey: String) =
        intPreferencesKey(onboardingCompletionPreferenceName(accountKey))

    private fun fentatroCoachMarksVersionKey(accountKey: String) =
        intPreferencesKey(fentatroCoachMarksPreferenceName(accountKey))
}
