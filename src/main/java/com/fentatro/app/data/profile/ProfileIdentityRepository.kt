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

@Singleton
class ProfileIdentityRepository @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val profileRepository: ProfileRepository,
) {
    private val saveMutex = Mutex()

    suspend fun saveDisplayName(displayName: String): String {
        val snapshot = tokenStore.currentSession()
        return saveDisplayName(displayName, snapshot)
    }

    /**
     * The mutex serializes saves and loads, so two name commits never interleave and the last one
     * to finish is the one kept in cache and token store.
     */
    suspend fun saveDisplayName(displayName: String, expectedSession: AuthSessionSnapshot): String = saveMutex.withLock {
        val candidate = normalizeProfileDisplayName(displayName)
        val playbackEpochAtStart = tokenStore.currentSession()
        // The session is checked before any network call. A session switched since the caller's
        // snapshot is reported as a session change, not as a save error.
        if (!isMatchingActiveSession(expectedSession, playbackEpochAtStart)) {
            throw ProfileIdentitySessionChangedException()
        }

        // Both requests are tagged with the expected epoch, which ties them to the session being
        // checked.
        val expectedEpoch = AuthSessionTag(expectedSession.epoch)
        val updatedName =
            try {
                updateRemoteDisplayName(
                    displayName = candidate,
                    getProfile = { api.getUserProfile(expectedEpoch) },
                    updateProfile = { body -> api.updateUserProfile(body, expectedEpoch) },
                )
            } catch (throwable: CancellationException) {
                // Cancellation propagates unchanged and is never wrapped in a profile exception.
                throw throwable
            } catch (throwable: HttpException) {
                // A 401 means the expected session's credentials are no longer accepted, so it is
                // reported like a session switch.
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
        // A blank request clears the name. A non-blank request that comes back blank counts as
        // rejected.
        if (candidate.isNotBlank() && updatedName.isBlank()) {
            throw ProfileDisplayNameRejectedException()
        }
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
        val serverName = profile.canonicalServerDisplayName()
        commitDisplayName(expectedSession, serverName)
        profile
    }

    private suspend fun commitDisplayName(
        expectedSession: AuthSessionSnapshot,
        canonicalName: String,
    ) {
        commitConfirmedDisplayName(
            canonicalName = canonicalName,
            commitWithExpectedSession = { commit ->
                tokenStore.withMatchingActiveSession(expectedSession) {
                    commit()
                    true
                }
            },
            updateCache = { profileRepository.updateName(it, expectedSession) },
            saveTokenStore = tokenStore::saveDisplayName,
        )
    }
}
