/*
 * Keeps auth tokens, profile fields and push-notification flags in a Preferences DataStore, and
 * holds an in-memory snapshot of the current session. Reads go through safeTokenData and writes go
 * through tokenDataStore.edit. TokenStore serialises session changes with sessionMutex; starting,
 * clearing or invalidating a session bumps sessionEpoch and replaces cachedSession, so snapshots
 * taken earlier stop matching. Conditional methods take an expected snapshot, load the current one
 * under the mutex, and act only when the two match. currentSessionLocked fills the cache from disk
 * on first use.
 */
package com.fentatro.app.data.auth

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fentatro.app.data.api.UserDto
import com.fentatro.app.data.prefs.emptyPreferencesCorruptionHandler
import com.fentatro.app.data.prefs.recoverPreferencesRead
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A top-level property delegate, so every access from any Context shares one DataStore instance
 * for this file name; declaring a second delegate with the same name would open the same file
 * twice.
 */
internal val Context.tokenDataStore by preferencesDataStore(
    name = "vitalik_tokens",
    corruptionHandler = emptyPreferencesCorruptionHandler(),
)

/**
 * Every read in this file uses this flow rather than tokenDataStore.data, so read failures pass
 * through recoverPreferencesRead; writes still go through tokenDataStore.edit.
 */
internal val Context.safeTokenData: Flow<Preferences>
    get() = tokenDataStore.data.recoverPreferencesRead("authentication preferences")

/**
 * Example: access null and refresh "r" gives true. A disk read with both tokens blank stays
 * uncached, so the next currentSessionLocked call reads disk again.
 */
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
 * Tokens are not compared, only epochs, so a token refresh that keeps the epoch still matches.
 * Example: expected epoch 3 with token "a" and current epoch 3 with token "b" gives true; after
 * clear bumps the epoch to 4 it gives false.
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
    // A snapshot whose start time is 0, such as one loaded cold without a stored start time or one
    // written by clear, can never match here.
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
    val current = currentSession()
    // The check runs inside the lock, so no other holder of the same mutex can change the session
    // between the check and block.
    if (!isMatchingActiveSession(expectedSession, current)) return null
    block()
}

@Singleton
class TokenStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : AuthTokenStore {
    /**
     * Volatile so cachedSessionOrNull sees the latest value without taking a lock; writes still go
     * through setCachedSession under cachedSessionMonitor.
     */
    @Volatile
    private var cachedSession: AuthSessionSnapshot? = null

    // Bumped on every session change so stale snapshots never match the current one.
    private var sessionEpoch = 0L

    /**
     * The userId and email key names must stay equal to the literals in
     * stableAccountAliasesOrNull, which reads the same entries.
     */
    internal val accessTokenKey = stringPreferencesKey("vitalik.auth.accessToken")
    private val refreshTokenKey = stringPreferencesKey("vitalik.auth.refreshToken")
    internal val userIdKey = stringPreferencesKey("vitalik.profile.userId")
    internal val emailKey = stringPreferencesKey("vitalik.profile.email")
    internal val displayNameKey = stringPreferencesKey("vitalik.profile.displayName")
    private val pendingBioKey = stringPreferencesKey("vitalik.profile.pendingBio")
    internal val pendingFcmTokenKey = stringPreferencesKey("vitalik.push.pendingFcmToken")
    internal val notificationPermissionRequestedKey =
        booleanPreferencesKey("vitalik.push.notificationPermissionRequested")
    private val sessionStartedAtKey = longPreferencesKey("vitalik.auth.sessionStartedAtMillis")
    private val accountCleanupPendingKey = booleanPreferencesKey("vitalik.auth.accountCleanupPending")
    /**
     * sessionMutex guards token writes, sessionEpoch and the cold load, while cachedSessionMonitor
     * guards only cachedSession so synchronous callers can check it without suspending.
     */
    private val sessionMutex = Mutex()
    private val cachedSessionMonitor = Any()

    val accessToken = context.safeTokenData.map { it[accessTokenKey] }
    val profile = context.safeTokenData.map {
        (it[displayNameKey] ?: "Vitalik Member") to (it[emailKey] ?: "")
    }
    /**
     * Email only, lowercased with the default locale; the result is "" when no email is stored.
     */
    val accountKey = context.safeTokenData.map { preferences ->
        preferences[emailKey]?.trim()?.lowercase().orEmpty()
    }
    /**
     * The set holds 0 to 2 entries: the email lowercased with Locale.ROOT and the trimmed userId.
     * Equal values collapse into one entry.
     */
    val accountKeys = context.safeTokenData.map { preferences ->
        buildSet {
            preferences[emailKey]?.trim()?.lowercase(Locale.ROOT)?.let { value ->
                if (value.isNotBlank()) add(value)
            }
            preferences[userIdKey]?.trim()?.let { value ->
                if (value.isNotBlank()) add(value)
            }
        }
    }
    val accountCleanupPending = context.safeTokenData.map { preferences ->
        preferences[accountCleanupPendingKey] == true
    }
    val notificationPermissionRequested = context.safeTokenData.map { preferences ->
        preferences[notificationPermissionRequestedKey] == true
    }
    /**
     * orEmpty turns absent values into "", which stableAccountAliases then drops as blank, so the
     * flow emits null when neither value is stored.
     */
    val stableAccountAliases = context.safeTokenData.map { preferences ->
        stableAccountAliases(
            userId = preferences[userIdKey]?.trim().orEmpty(),
            email = preferences[emailKey]?.trim()?.lowercase().orEmpty(),
        )
    }

    fun cachedSessionOrNull(): AuthSessionSnapshot? = cachedSession

    /**
     * Checks only the in-memory cache and never reads disk, so it returns null while cachedSession
     * is still unloaded.
     */
    fun <T> withMatchingCachedActiveSession(
        expectedSession: AuthSessionSnapshot,
        block: () -> T,
    ): T? {
        return withMatchingCachedActiveSessionLock(
            cachedSessionMonitor,
            expectedSession,
            { cachedSession },
            block,
        )
    }

    private fun setCachedSession(snapshot: AuthSessionSnapshot?) {
        synchronized(cachedSessionMonitor) {
            cachedSession = snapshot
        }
    }

    override suspend fun currentSession(): AuthSessionSnapshot {
        return sessionMutex.withLock { currentSessionLocked() }
    }

    override suspend fun currentAccessToken(): String? {
        return currentSession().accessToken
    }

    override suspend fun currentRefreshToken(): String? {
        return currentSession().refreshToken
    }

    /**
     * Starts a new session with a fresh start time and epoch. A null refresh keeps the previously
     * stored refresh token, which is why the snapshot reads it back from the Preferences that edit
     * returns. If edit throws, the epoch and the cache stay unchanged.
     */
    override suspend fun saveTokens(access: String, refresh: String?) {
        sessionMutex.withLock {
            val sessionStartedAt = System.currentTimeMillis()
            val preferences = context.tokenDataStore.edit {
                it[accessTokenKey] = access
                refresh?.let { refreshValue -> it[refreshTokenKey] = refreshValue }
                it[sessionStartedAtKey] = sessionStartedAt
            }
            sessionEpoch += 1L
            setCachedSession(
                AuthSessionSnapshot(
                    accessToken = access,
                    refreshToken = preferences[refreshTokenKey],
                    epoch = sessionEpoch,
                    startedAtMillis = sessionStartedAt,
                ),
            )
        }
    }

    /**
     * Compare-and-set on the refresh token; a null expectedRefresh matches only when no refresh
     * token is stored. copy keeps the epoch and start time, so snapshots held by other callers
     * still match afterwards.
     */
    override suspend fun saveTokensIfRefreshMatches(
        expectedRefresh: String?,
        access: String,
        refresh: String?,
    ): Boolean {
        return sessionMutex.withLock {
            val current = currentSessionLocked()
            if (current.refreshToken != expectedRefresh) {
                false
            } else {
                val preferences = context.tokenDataStore.edit {
                    it[accessTokenKey] = access
                    refresh?.let { refreshValue -> it[refreshTokenKey] = refreshValue }
                }
                setCachedSession(
                    current.copy(
                        accessToken = access,
                        refreshToken = preferences[refreshTokenKey],
                    ),
                )
                true
            }
        }
    }

    override suspend fun saveTokensIfSessionMatches(
        expectedSession: AuthSessionSnapshot,
        access: String,
        refresh: String?,
    ): Boolean {
        return sessionMutex.withLock {
            val current = currentSessionLocked()
            val currentRefreshToken = current.refreshToken
            // != compares the whole snapshot, so any earlier change to the tokens, epoch or start
            // time makes this write a no-op; a session without a stored refresh token is also
            // refused.
            if (current != expectedSession || currentRefreshToken == null) {
                false
            } else {
                val preferences = context.tokenDataStore.edit {
                    it[accessTokenKey] = access
                    refresh?.let { refreshValue -> it[refreshTokenKey] = refreshValue }
                }
                setCachedSession(
                    current.copy(
                        accessToken = access,
                        refreshToken = preferences[refreshTokenKey],
                    ),
                )
                true
            }
        }
    }

    suspend fun saveProfile(name: String, bio: String) {
        context.tokenDataStore.edit {
            // take caps length in UTF-16 chars: 64 for the name and 500 for the bio.
            it[displayNameKey] = name.take(64)
            it[pendingBioKey] = bio.take(500)
        }
    }

    suspend fun saveDisplayName(name: String) {
        context.tokenDataStore.edit { preferences -> preferences[displayNameKey] = name.take(64) }
    }

    suspend fun saveUser(user: UserDto, fallbackEmail: String? = null) {
        context.tokenDataStore.edit { saveUserPreferences(this, user, fallbackEmail, it) }
    }

    suspend fun currentAccountKey(): String {
        return accountKey.first()
    }

    suspend fun currentAccountKeys(): Set<String> {
        return accountKeys.first()
    }

    /**
     * Builds the same set as accountKeys, but reads it while holding sessionMutex, so a clear or
     * cleanup cannot run between the session check and the read.
     */
    suspend fun currentAccountKeysIfSessionMatches(expectedSession: AuthSessionSnapshot): Set<String>? {
        return sessionMutex.withLock {
            val current = currentSessionLocked()
            if (!isMatchingActiveSession(expectedSession, current)) {
                null
            } else {
                val preferences = context.safeTokenData.first()
                buildSet {
                    preferences[emailKey]?.trim()?.lowercase(Locale.ROOT)?.let { value ->
                        if (value.isNotBlank()) add(value)
                    }
                    preferences[userIdKey]?.trim()?.let { value ->
                        if (value.isNotBlank()) add(value)
                    }
                }
            }
        }
    }

    suspend fun currentStableAccountAliasesIfSessionMatches(
        expectedSession: AuthSessionSnapshot,
    ): StableAccountAliases? {
        return sessionMutex.withLock {
            val current = currentSessionLocked()
            if (!isMatchingActiveSession(expectedSession, current)) {
                null
            } else {
                val preferences = context.safeTokenData.first()
                preferences.stableAccountAliasesOrNull()
            }
        }
    }

    /**
     * block runs while sessionMutex is held. Kotlin's Mutex is not reentrant, so block must not
     * call TokenStore methods that lock it again. The result is null when the session does not
     * match or no alias is stored.
     */
    suspend fun <T> withMatchingActiveAccountAliases(
        expectedSession: AuthSessionSnapshot,
        block: suspend (Set<String>) -> T,
    ): T? = withMatchingActiveSessionLock(
        mutex = sessionMutex,
        expectedSession = expectedSession,
        currentSession = ::currentSessionLocked,
    ) {
        val preferences = context.safeTokenData.first()
        val aliases = buildSet {
            preferences[emailKey]?.trim()?.lowercase(Locale.ROOT)?.let { value ->
                if (value.isNotBlank()) add(value)
            }
            preferences[userIdKey]?.trim()?.let { value ->
                if (value.isNotBlank()) add(value)
            }
        }
        if (aliases.isEmpty()) {
            null
        } else {
            block(aliases)
        }
    }

    suspend fun isAccountCleanupPending(): Boolean {
        return accountCleanupPending.first()
    }

    suspend fun beginAccountCleanup() {
        sessionMutex.withLock { beginAccountCleanupLocked() }
    }

    /**
     * Caller must hold sessionMutex. The cache is replaced before the disk write, so synchronous
     * readers see the signed-out state at once. Profile and push entries are kept, and the
     * pending-cleanup flag is set.
     */
    private suspend fun beginAccountCleanupLocked() {
        sessionEpoch += 1L
        setCachedSession(
            AuthSessionSnapshot(
                accessToken = null,
                refreshToken = null,
                epoch = sessionEpoch,
                startedAtMillis = 0L,
            ),
        )
        context.tokenDataStore.edit {
            it.remove(accessTokenKey)
            it.remove(refreshTokenKey)
            it.remove(sessionStartedAtKey)
            it[accountCleanupPendingKey] = true
        }
    }

    suspend fun currentPendingFcmToken(): String? {
        return context.safeTokenData.map { it[pendingFcmTokenKey] }.first()
    }

    suspend fun savePendingFcmToken(token: String) {
        context.tokenDataStore.edit { it[pendingFcmTokenKey] = token }
    }

    /**
     * Checks the epoch and the current token like isMatchingActiveSession, but does not require
     * the expected snapshot to carry a token.
     */
    suspend fun savePendingFcmTokenIfSessionMatches(
        expectedSession: AuthSessionSnapshot,
        token: String,
    ): Boolean {
        return sessionMutex.withLock {
            val current = currentSessionLocked()
            if (
                current.epoch != expectedSession.epoch ||
                current.accessToken.isNullOrBlank()
            ) {
                false
            } else {
                context.tokenDataStore.edit { it[pendingFcmTokenKey] = token }
                true
            }
        }
    }

    suspend fun clearPendingFcmToken(token: String? = null) {
        context.tokenDataStore.edit {
            // A null token removes the entry unconditionally; a given token removes it only if it
            // is still the stored one, so a newer token saved in between survives.
            if (token == null || it[pendingFcmTokenKey] == token) {
                it.remove(pendingFcmTokenKey)
            }
        }
    }

    suspend fun markNotificationPermissionRequested() {
        context.tokenDataStore.edit { it[notificationPermissionRequestedKey] = true }
    }

    /**
     * block is not a suspend function and runs under sessionMutex; the result is null when no
     * non-blank access token is present.
     */
    suspend fun <T> withActiveSession(block: (AuthSessionSnapshot) -> T): T? {
        return sessionMutex.withLock {
            currentSessionLocked()
                .takeIf { session -> !session.accessToken.isNullOrBlank() }
                ?.let(block)
        }
    }

    suspend fun <T> withMatchingActiveSession(
        expectedSession: AuthSessionSnapshot,
        block: suspend () -> T,
    ): T? {
        return withMatchingActiveSessionLock(
            mutex = sessionMutex,
            expectedSession = expectedSession,
            currentSession = ::currentSessionLocked,
            block = block,
        )
    }

    /**
     * Unlike beginAccountCleanup, this wipes every entry, including profile, push flags and the
     * cleanup flag, and returns the resulting empty Preferences.
     */
    suspend fun clear(): Preferences {
        return sessionMutex.withLock {
            sessionEpoch += 1L
            setCachedSession(
                AuthSessionSnapshot(
                    accessToken = null,
                    refreshToken = null,
                    epoch = sessionEpoch,
                    startedAtMillis = 0L,
                ),
            )
            context.tokenDataStore.edit { it.clear() }
        }
    }

    override suspend fun invalidateSession() {
        // Invalidation keeps the profile and marks cleanup as pending rather than clearing the
        // whole file.
        beginAccountCleanup()
    }

    override suspend fun invalidateSessionIfMatches(expectedSession: AuthSessionSnapshot): Boolean {
        return sessionMutex.withLock {
            // Uses the Locked variant because this block already holds sessionMutex, and the mutex
            // cannot be taken twice.
            if (currentSessionLocked() != expectedSession) {
                false
            } else {
                beginAccountCleanupLocked()
                true
            }
        }
    }

    // Caller must hold sessionMutex.
    internal suspend fun currentSessionLocked(): AuthSessionSnapshot {
        // After clear or cleanup the cache holds a snapshot with null tokens, so disk is not read
        // again until the next save.
        cachedSession?.let { return it }

        val preferences = context.safeTokenData.first()
        val persistedSession = AuthSessionSnapshot(
            accessToken = preferences[accessTokenKey],
            refreshToken = preferences[refreshTokenKey],
            epoch = sessionEpoch,
            startedAtMillis = preferences[sessionStartedAtKey] ?: 0L,
        )
        // Example: with no tokens stored, the snapshot is returned but not cached, so a token
        // written later by another path is still picked up.
        if (shouldCacheColdSession(persistedSession)) {
            setCachedSession(persistedSession)
        }
        return persistedSession
    }
}
