/*
 * Saves and reloads the signed-in user's profile display name on the server, then stores the
 * confirmed name locally only while the session that started the call is still active. Both public
 * operations share one mutex, check the expected session before any request, and tag their
 * requests with that session's epoch. Both map HTTP 401 to a session-changed error, other HTTP
 * failures to a save error and I/O failures to a network error. Top-level helpers normalize names,
 * build the update body, confirm the server applied the name, and guard the local commit with the
 * session check.
 */
package com.fentatro.app.data.profile

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.UserProfileDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.auth.isMatchingActiveSession
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import com.fentatro.app.data.api.UpdateUserProfileRequest

@Singleton
class ProfileIdentityRepository @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val profileRepository: ProfileRepository,
) {
    /**
     * Held by both public operations, so a remote update and its local commit never interleave
     * with another save or load.
     */
    private val saveMutex = Mutex()

    /**
     * Takes the session at call time; if it changes before the lock is acquired, the overload
     * below throws.
     */
    suspend fun saveDisplayName(displayName: String): String {
        val snapshot = tokenStore.currentSession()
        return saveDisplayName(displayName, snapshot)
    }

    suspend fun saveDisplayName(displayName: String, expectedSession: AuthSessionSnapshot): String = saveMutex.withLock {
        // For example, "  Ann \n  Lee " becomes "Ann Lee".
        val candidate = normalizeProfileDisplayName(displayName)
        val playbackEpochAtStart = tokenStore.currentSession()
        if (!isMatchingActiveSession(expectedSession, playbackEpochAtStart)) {
            throw ProfileIdentitySessionChangedException()
        }

        val expectedEpoch = AuthSessionTag(expectedSession.epoch)
        val updatedName =
            try {
                updateRemoteDisplayName(
                    displayName = candidate,
                    loadProfile = { api.getUserProfile(expectedEpoch) },
                    updateProfile = { body -> api.updateUserProfile(body, expectedEpoch) },
                )
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: HttpException) {
                if (throwable.code() == 401) {
                    throw ProfileIdentitySessionChangedException(throwable)
                }
                throw ProfileDisplayNameSaveException(throwable)
            } catch (throwable: IOException) {
                throw ProfileDisplayNameNetworkException(throwable)
            }
            .name
            .orEmpty()
            .let(::normalizeProfileDisplayName)
        // Only a non-blank request counts as rejected; asking to clear the name may return a blank
        // name.
        if (candidate.isNotBlank() && updatedName.isBlank()) {
            throw ProfileDisplayNameRejectedException()
        }
        // The name is committed only after the server confirms it, so local storage never holds a
        // name the server refused.
        commitDisplayName(expectedSession, updatedName)
        updatedName
        }

    suspend fun loadAndSyncDisplayName(expectedSession: AuthSessionSnapshot): UserProfileDto = saveMutex.withLock {
        val playbackEpochAtStart = tokenStore.currentSession()
        if (!isMatchingActiveSession(expectedSession, playbackEpochAtStart)) {
            throw ProfileIdentitySessionChangedException()
        }

        val expectedEpoch = AuthSessionTag(expectedSession.epoch)
        val profile =
            try {
                api.getUserProfile(expectedEpoch)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: HttpException) {
                if (throwable.code() == 401) {
                    throw ProfileIdentitySessionChangedException(throwable)
                }
                throw ProfileDisplayNameSaveException(throwable)
            } catch (throwable: IOException) {
                throw ProfileDisplayNameNetworkException(throwable)
            }
        // Normalized the same way as a save, so the local copy matches what a save would store.
        val serverName = canonicalServerDisplayName(profile)
        commitDisplayName(expectedSession, serverName)
        profile
    }

    private suspend fun commitDisplayName(
        expectedSession: AuthSessionSnapshot,
        canonicalName: String,
    ) {
        commitConfirmedDisplayName(
            canonicalName = canonicalName,
            withMatchingSession = { commit ->
                tokenStore.withMatchingActiveSession(expectedSession) {
                    commit()
                    // Returning true lets commitConfirmedDisplayName tell a completed commit from
                    // a null result.
                    true
                }
            },
            updateRoom = { profileRepository.updateName(it, expectedSession) },
            updateTokenStore = tokenStore::saveDisplayName,
        )
    }
}

const val MAX_PROFILE_DISPLAY_NAME_LENGTH = 64

/**
 * Trims the value, collapses each run of whitespace into one space, then keeps at most 64
 * characters.
 */
fun normalizeProfileDisplayName(value: String): String =
    value.trim().replace(Regex("\\s+"), " ").take(MAX_PROFILE_DISPLAY_NAME_LENGTH)

fun canonicalServerDisplayName(profile: UserProfileDto): String =
    normalizeProfileDisplayName(profile.name.orEmpty())

/**
 * Copies the other profile fields into the update body. Blank name, city or context are sent as
 * null and missing lists as empty, so a name change keeps the rest of the profile.
 */
fun UserProfileDto.withDisplayName(displayName: String): UpdateUserProfileRequest =
    UpdateUserProfileRequest(
        name = normalizeProfileDisplayName(displayName).takeIf { it.isNotBlank() },
        city = city?.trim()?.takeIf { it.isNotBlank() },
        context = context?.trim()?.takeIf { it.isNotBlank() },
        interests = interests.orEmpty(),
        customTopics = customTopics.orEmpty(),
    )

/**
 * Returns a profile whose normalized name equals the request, taken from either the update
 * response or a reload; otherwise it throws.
 */
suspend fun updateRemoteDisplayName(
    displayName: String,
    loadProfile: suspend () -> UserProfileDto,
    updateProfile: suspend (UpdateUserProfileRequest) -> UserProfileDto,
): UserProfileDto {
    val normalized = normalizeProfileDisplayName(displayName)
    val currentProfile = loadProfile()
    return try {
        val response = updateProfile(currentProfile.withDisplayName(normalized))
        // A response with a different name, such as "Ann" for "Ann Lee", triggers one reload
        // before the name is rejected.
        if (normalizeProfileDisplayName(response.name.orEmpty()) == normalized) {
            response
        } else {
            // Prefer the server's canonical representation when mutation succeeded
            // but the immediate response does not already contain it.
            val fresh = loadProfile()
            if (normalizeProfileDisplayName(fresh.name.orEmpty()) == normalized) {
                fresh
            } else {
                throw ProfileDisplayNameRejectedException()
            }
        }
    } catch (error: IOException) {
        // The update may have reached the server; a reload tells whether it was applied.
        val freshOrNull = try {
            loadProfile()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (reloadError: IOException) {
            null
        } catch (reloadError: HttpException) {
            null
        }
        if (freshOrNull != null && normalizeProfileDisplayName(freshOrNull.name.orEmpty()) == normalized) {
            freshOrNull
        } else {
            throw error
        }
    }
}

suspend fun commitConfirmedDisplayName(
    canonicalName: String,
    withMatchingSession: suspend (suspend () -> Unit) -> Boolean?,
    updateRoom: suspend (String) -> Unit,
    updateTokenStore: suspend (String) -> Unit,
) {
    // Both stores are written inside the session guard, so a session change between the two writes
    // cannot happen while the guard holds.
    val committed = withMatchingSession {
        updateRoom(canonicalName)
        updateTokenStore(canonicalName)
    } ?: throw ProfileIdentitySessionChangedException()
    if (!committed) throw ProfileIdentitySessionChangedException()
}
