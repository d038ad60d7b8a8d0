/*
 * Reads and writes the one locally stored user profile through ProfileDao, turning the entity,
 * which keeps interests as a JSON string, into the UserProfile domain model. Reads fall back to
 * UserProfile.default() when no row exists. Every write goes through mutateProfile, which runs it
 * inside AccountDataMutationGate for a session snapshot and then under a local mutex, so
 * read-copy-upsert updates cannot interleave. Public writers capture tokenStore.currentSession()
 * when called, while the internal overloads take the snapshot from the caller.
 */
package com.fentatro.app.data.profile

import com.fentatro.app.data.auth.AccountDataMutationGate
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ProfileDao
import com.fentatro.app.data.chat.entities.UserProfileEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ProfileRepository @Inject constructor(
    private val dao: ProfileDao,
    private val gson: Gson,
    private val tokenStore: TokenStore,
    private val accountDataMutationGate: AccountDataMutationGate
) {
    /**
     * Gson needs the full generic type to rebuild a List<String>, because a plain class token
     * loses the element type to erasure.
     */
    private val interestListType = object : TypeToken<List<String>>() {}.type
    /**
     * Guards each read-then-upsert, so two partial updates cannot both read the same row and have
     * the later write drop the earlier one's field.
     */
    private val mutationMutex = Mutex()

    /**
     * Emits the default profile whenever the row is absent, for example before the first save.
     */
    fun observeProfile(): Flow<UserProfile> =
        dao.observeProfile().map { entity -> entity?.toDomain() ?: UserProfile.default() }

    suspend fun getProfile(): UserProfile =
        dao.getProfile()?.toDomain() ?: UserProfile.default()

    suspend fun updateProfile(
        name: String,
        city: String,
        interests: List<String>,
        morningBriefEnabled: Boolean,
        morningBriefTime: String,
        eveningBriefEnabled: Boolean,
        eveningBriefTime: String
    ): Unit = updateProfile(
        name = name,
        city = city,
        interests = interests,
        morningBriefEnabled = morningBriefEnabled,
        morningBriefTime = morningBriefTime,
        eveningBriefEnabled = eveningBriefEnabled,
        eveningBriefTime = eveningBriefTime,
        expectedSession = tokenStore.currentSession()
    )

    internal suspend fun updateProfile(
        name: String,
        city: String,
        interests: List<String>,
        morningBriefEnabled: Boolean,
        morningBriefTime: String,
        eveningBriefEnabled: Boolean,
        eveningBriefTime: String,
        expectedSession: AuthSessionSnapshot
    ): Unit = mutateProfile(expectedSession) {
        // The fixed key 1 makes every upsert target the same single row, and this call replaces
        // all fields at once instead of copying from the existing row.
        dao.upsertProfile(
            UserProfileEntity(
                1,
                name = name,
                city = city,
                interests = gson.toJson(interests),
                morningBriefEnabled = morningBriefEnabled,
                morningBriefTime = morningBriefTime,
                eveningBriefEnabled = eveningBriefEnabled,
                eveningBriefTime = eveningBriefTime
            )
        )
    }

    suspend fun updateInterests(interests: List<String>): Unit =
        updateInterests(interests, tokenStore.currentSession())

    internal suspend fun updateInterests(interests: List<String>, expectedSession: AuthSessionSnapshot): Unit =
        mutateProfile(expectedSession) {
            // The row is read inside the lock, so it sees every earlier write, and a missing row
            // starts from a default entity; only interests changes, e.g. ["news"] is stored as the
            // string "[\"news\"]".
            val existing = dao.getProfile() ?: UserProfileEntity()
            dao.upsertProfile(existing.copy(interests = gson.toJson(interests)))
        }

    /**
     * This writer has no internal overload, so it always uses the session current at call time.
     */
    suspend fun updatePersonalContext(name: String, interests: List<String>): Unit = mutateProfile {
        val existing = dao.getProfile() ?: UserProfileEntity()
        dao.upsertProfile(
            existing.copy(
                name = name,
                interests = gson.toJson(interests)
            )
        )
    }

    suspend fun updateName(name: String): Unit = updateName(name, tokenStore.currentSession())

    internal suspend fun updateName(name: String, expectedSession: AuthSessionSnapshot): Unit = mutateProfile(expectedSession) {
        val existing = dao.getProfile() ?: UserProfileEntity()
        dao.upsertProfile(existing.copy(name = name))
    }

    suspend fun updateCity(city: String): Unit = updateCity(city, tokenStore.currentSession())

    internal suspend fun updateCity(city: String, expectedSession: AuthSessionSnapshot): Unit = mutateProfile(expectedSession) {
        val existing = dao.getProfile() ?: UserProfileEntity()
        dao.upsertProfile(existing.copy(city = city))
    }

    suspend fun updateBriefSettings(
        morningEnabled: Boolean,
        morningTime: String,
        eveningEnabled: Boolean,
        eveningTime: String
    ): Unit = mutateProfile {
        val existing = dao.getProfile() ?: UserProfileEntity()
        dao.upsertProfile(
            existing.copy(
                morningBriefEnabled = morningEnabled,
                morningBriefTime = morningTime,
                eveningBriefEnabled = eveningEnabled,
                eveningBriefTime = eveningTime
            )
        )
    }

    /**
     * The session is captured when this is called, before any waiting on the gate or the lock.
     */
    private suspend fun <T> mutateProfile(block: suspend () -> T): T {
        return mutateProfile(tokenStore.currentSession(), block)
    }

    // Runs the block through the account gate for the given session, serialized by the local mutex.
    private suspend fun <T> mutateProfile(
        expectedSession: AuthSessionSnapshot,
        block: suspend () -> T
    ): T = accountDataMutationGate.mutate(expectedSession) {
        // The gate is entered first and the lock is taken inside it, so the lock is held only
        // while the block itself runs.
        mutationMutex.withLock { block() }
    }

    private fun UserProfileEntity.toDomain(): UserProfile {
        // Malformed JSON throws and a JSON null parses to null, and both become an empty list, so
        // a bad stored value never breaks reads.
        val interests = runCatching {
            gson.fromJson<List<String>>(this@toDomain.interests, interestListType) ?: emptyList()
        }.getOrDefault(emptyList())
        return UserProfile(
            name = name,
            city = city,
            interests = interests,
            morningBriefEnabled = morningBriefEnabled,
            morningBriefTime = morningBriefTime,
            eveningBriefEnabled = eveningBriefEnabled,
            eveningBriefTime = eveningBriefTime
        )
    }
}
