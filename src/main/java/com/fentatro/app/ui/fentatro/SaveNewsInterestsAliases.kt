/*
 * Persists saved news interests, then mirrors them into the UI state. The state changes only if no
 * newer save started and the shown account key is in accountKeys; it then takes the interests,
 * marks news loading, clears errors and keeps the current feed only when requested for exactly
 * these interests. accountKeys is returned for the caller's account check.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.auth.AuthSessionSnapshot
import kotlinx.coroutines.flow.update

internal suspend fun saveNewsInterestsAliases(
    model: FentatroViewModel,
    safe: List<String>,
    expectedSession: AuthSessionSnapshot,
    saveGeneration: Long,
    accountKeys: Set<String>,
): Set<String> {
    model.profileRepository.updateInterests(safe, expectedSession)
    if (saveGeneration == model.newsInterestSaveGeneration) {
        model._state.update { state ->
            // Only a state that still belongs to one of the saved account's keys takes the new interests.
            accountKeys.singleOrNull { it == state.accountKey }
                ?.let { _ ->
                    val currentNews = state.news
                    state.copy(
                        interests = safe,
                        newsLoading = true,
                        news = currentNews?.takeIf { it.requestedInterests == safe },
                        newsError = null,
                    )
                } ?: state
        }
    }
    return accountKeys
}
