package com.fentatro.app.data.auth

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fentatro.app.data.prefs.emptyPreferencesCorruptionHandler
import com.fentatro.app.data.prefs.recoverPreferencesRead
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal val Context.tokenDataStore by preferencesDataStore(
    name = "vitalik_tokens",
    corruptionHandler = emptyPreferencesCorruptionHandler(),
)

internal val Context.safeTokenData: Flow<Preferences>
    get() = tokenDataStore.data.recoverPreferencesRead("authentication preferences")

fun shouldCacheColdSession(session: AuthSessionSnapshot): Boolean =
    !session.accessToken.isNullOrBlank() || !session.refreshToken.isNullOrBlank()

internal fun Preferences.stableAccountAliasesOrNull(): StableAccountAliases? =
    stableAccountAliases(
        this[stringPreferencesKey("vitalik.profile.userId")],
        this[stringPreferencesKey("vitalik.profile.email")],
    )

fun stableAccountAliases(userId: String?, email: String?): StableAccountAliases? {
    val stableUserId = userId?.trim()?.takeIf { it.isNotBlank() }
    val stableEmail = email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
    val purchaseOwnerId = stableUserId ?: stableEmail ?: return null
    return StableAccountAliases(
        purchaseOwnerId,
        setOfNotNull(stableUserId, stableEmail),
    )
}

/**
 * Matches only when both snapshots hold a non-blank access token and share an epoch; a blank
 * expected token never matches.
 */
fun isMatchingActiveSession(expected: AuthSessionSnapshot, current: AuthSessionSnapshot): Boolean =
    !expected.accessToken.isNullOrBlank() &&
        expected.epoch == current.epoch &&
        !current.accessToken.isNullOrBlank()

/**
 * Runs [block] while holding [monitor], but only if the current session is still the
 * expected active session with the same start time; otherwise returns null.
 */
fun <T> withMatchingCachedActiveSessionLock(
    monitor: Any,
    expectedSession: AuthSessionSnapshot,
    currentSession: () -> AuthSessionSnapshot?,
    block: () -> T,
): T? = synchronized(monitor) {
    // The start time must also be positive and equal on both, so a start time of 0 never matches;
    // a null current session yields null.
    currentSession()
        ?.takeIf { current ->
            isMatchingActiveSession(expectedSession, current) &&
                expectedSession.startedAtMillis > 0L &&
                current.startedAtMillis == expectedSession.startedAtMillis
        }
        ?.let { block() }
}

/**
 * Runs [block] while holding [mutex], but only if the current session still matches
 * [expectedSession]; otherwise returns null.
 */
suspend fun <T> withMatchingActiveSessionLock(
    mutex: Mutex,
    expectedSession: AuthSessionSnapshot,
    currentSession: suspend () -> AuthSessionSnapshot,
    block: suspend () -> T,
): T? = mutex.withLock {
    // Read inside the lock so no other holder of this mutex can interleave between the check and
    // block.
    val current = currentSession()
    if (!isMatchingActiveSession(expectedSession, current)) return null
    block()
}
