/*
 * Defines a suspendable token store whose default methods build compare-and-set operations from a
 * few primitives: a snapshot of the current tokens, an unconditional save, and a save guarded by
 * the expected refresh token. Conditional writes and invalidation first compare the whole snapshot
 * and return false on a mismatch.
 */
package com.fentatro.app.data.auth

interface AuthTokenStore {
    suspend fun currentAccessToken(): String?

    suspend fun currentRefreshToken(): String?

    suspend fun currentSession(): AuthSessionSnapshot {
        return AuthSessionSnapshot(
            accessToken = currentAccessToken(),
            refreshToken = currentRefreshToken(),
            0L,
        )
    }

    suspend fun saveTokens(
        access: String,
        refresh: String? = null,
    )

    suspend fun saveTokensIfRefreshMatches(
        expectedRefresh: String?,
        access: String,
        refresh: String? = null,
    ): Boolean

    suspend fun saveTokensIfSessionMatches(
        expectedSession: AuthSessionSnapshot,
        access: String,
        refresh: String? = null,
    ): Boolean {
        if (currentSession() != expectedSession) return false
        // A snapshot without a refresh token never matches here, so the write is refused even when
        // the snapshots are equal.
        val expectedRefreshToken = expectedSession.refreshToken ?: return false
        return saveTokensIfRefreshMatches(
            expectedRefresh = expectedRefreshToken,
            access = access,
            refresh = refresh,
        )
    }

    suspend fun invalidateSession() = Unit

    suspend fun invalidateSessionIfMatches(expectedSession: AuthSessionSnapshot): Boolean {
        if (currentSession() != expectedSession) return false
        invalidateSession()
        return true
    }
}
