/*
 * Uploads, re-syncs and deletes the signed-in user's profile avatar, and stores the resolved
 * avatar URL in preferences. Every public operation runs inside storage.withUploadOperation and
 * tags the API calls it makes with the session epoch. Preferences are written only while the same
 * session is still active. Server failures are mapped by mapProfileAvatarServerError to
 * session-changed, too-large, invalid-image or generic upload exceptions.
 */
package com.fentatro.app.data.profile

import com.fentatro.app.data.api.UserProfileDto
import com.fentatro.app.data.auth.resolveServerMediaUrl
import java.util.Locale
import retrofit2.HttpException
import retrofit2.Response
import android.net.Uri
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.auth.isMatchingActiveSession
import com.fentatro.app.data.prefs.AppPreferences
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Returns null when the address is rejected, and commitProfile turns that null into an upload
 * failure.
 */
internal fun resolveProfileAvatarUrl(rawUrl: String, apiBaseUrl: String): String? {
    return resolveServerMediaUrl(
        rawUrl = rawUrl,
        apiBaseUrl = apiBaseUrl,
        allowPublicHttps = false,
    )
}

internal fun mapProfileAvatarServerError(error: HttpException): Throwable {
    // Any failure to read the error body yields an empty string, and lowercasing lets the marker
    // checks match regardless of case.
    val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }
        .getOrDefault("")
        .lowercase(Locale.ROOT)
    // Order matters: a 401 wins over any body marker, while a 400 whose body contains
    // INVALID_AVATAR becomes InvalidProfileAvatarException.
    return when {
        error.code() == 401 -> ProfileAvatarSessionChangedException()
        // Upload size limit: 2 MiB
        error.code() == 413 || body.contains("upload_too_large") ->
            ProfileAvatarTooLargeException(2_097_152L)
        body.contains("unsupported_avatar_type") || body.contains("invalid_avatar") ->
            InvalidProfileAvatarException()
        else -> ProfileAvatarUploadException(error)
    }
}

internal fun requireSuccessfulProfileAvatarMutation(response: Response<*>) {
    if (!response.isSuccessful) {
        throw mapProfileAvatarServerError(HttpException(response))
    }
}

/**
 * Throws on a failed response, then prefers its body; if the body is missing or its avatarUrl is
 * null or blank, loadProfile fetches the profile instead.
 */
internal suspend fun profileAfterSuccessfulAvatarMutation(
    response: Response<UserProfileDto>,
    loadProfile: suspend () -> UserProfileDto,
): UserProfileDto {
    requireSuccessfulProfileAvatarMutation(response)
    return response.body()?.takeIf { !it.avatarUrl.isNullOrBlank() } ?: loadProfile()
}

@Singleton
class ProfileAvatarRepository @Inject constructor(
  private val api: ApiService,
  private val tokenStore: TokenStore,
  private val appPreferences: AppPreferences,
  private val storage: ProfileAvatarStorage,
  private val profileIdentityRepository: ProfileIdentityRepository
) {
  /**
   * Checks the session before any work. The prepared file is discarded whether the upload succeeds
   * or throws, and local copies are cleared only after a successful commit.
   */
  suspend fun uploadForSession(
    source: Uri,
    expectedSession: AuthSessionSnapshot
  ) {
    requireActive(expectedSession)
    storage.withUploadOperation {
      val prepared = storage.prepare(source)
      try {
        val profile = upload(storage, prepared, expectedSession)
        commitProfile(expectedSession, profile)
        storage.clearLocalCopies()
      } finally {
        storage.discard(prepared)
      }
    }
  }

  suspend fun syncActiveAccount() {
    val session = tokenStore.currentSession()
    // Without an access token the method returns without touching storage or the server.
    if (session.accessToken.isNullOrBlank()) return
    storage.withUploadOperation {
      // A locally stored avatar is uploaded again; otherwise the profile is just refreshed.
      val cachedUri = appPreferences.profileAvatarUri.first()?.takeIf(String::isNotBlank)
      val cachedAvatar =
        cachedUri
          ?.takeIf(storage::isAppOwnedAvatarUri)
          ?.let { stored ->
            try {
              storage.prepare(Uri.parse(stored))
            } catch (error: CancellationException) {
              throw error
            } catch (error: Throwable) {
              // Any prepare failure other than cancellation drops the cached avatar, so the
              // refresh path runs instead of failing the sync.
              null
            }
          }
      if (cachedAvatar == null) {
        val profile = profileIdentityRepository.loadAndSyncDisplayName(session)
        commitProfile(session, profile)
        storage.clearLocalCopies()
      } else {
        try {
          val profile = upload(storage, cachedAvatar, session)
          commitProfile(session, profile)
          // The display name is synced only after the uploaded avatar is committed, and the
          // profile it returns is not committed again.
          profileIdentityRepository.loadAndSyncDisplayName(session)
          storage.clearLocalCopies()
        } finally {
          storage.discard(cachedAvatar)
        }
      }
    }
  }

  suspend fun deleteActiveAccountAvatar() {
    val session = tokenStore.currentSession()
    if (session.accessToken.isNullOrBlank()) return
    storage.withUploadOperation {
      val response =
        try {
          api.deleteUserAvatar(AuthSessionTag(session.epoch))
        } catch (error: CancellationException) {
          throw error
        } catch (error: IOException) {
          throw ProfileAvatarUploadException(error)
        }
      // A missing avatar on the server counts as already deleted.
      if (!response.isSuccessful && response.code() != 404) {
        throw mapProfileAvatarServerError(HttpException(response))
      }
      // The preference is cleared only under a matching active session; a null result counts as a
      // session change and leaves local copies in place.
      val committed =
        tokenStore.withMatchingActiveSession(session) {
          appPreferences.setProfileAvatarUri(null)
        }
      if (committed == null) throw ProfileAvatarSessionChangedException()
      storage.clearLocalCopies()
    }
  }

  /**
   * Sends the prepared file as the multipart field avatar, tagged with the expected session epoch.
   * Transport failures become ProfileAvatarUploadException, and HTTP failures are mapped through
   * profileAfterSuccessfulAvatarMutation.
   */
  private suspend fun upload(
    storage: ProfileAvatarStorage,
    prepared: PreparedProfileAvatar,
    expectedSession: AuthSessionSnapshot
  ): UserProfileDto {
    val requestBody = prepared.file.asRequestBody(prepared.mimeType.toMediaType())
    val part =
      MultipartBody.Part.createFormData("avatar", prepared.filename, requestBody)
    val response =
      try {
        api.uploadUserAvatar(part, AuthSessionTag(expectedSession.epoch))
      } catch (error: CancellationException) {
        throw error
      } catch (error: IOException) {
        throw ProfileAvatarUploadException(error)
      }
    return profileAfterSuccessfulAvatarMutation(response) { loadProfile(expectedSession) }
  }

  /**
   * Serves as the fallback when an upload response lacks a usable avatarUrl; HTTP errors arrive as
   * HttpException and are mapped like upload errors.
   */
  private suspend fun loadProfile(expectedSession: AuthSessionSnapshot): UserProfileDto =
    try {
      api.getUserProfile(AuthSessionTag(expectedSession.epoch))
    } catch (error: CancellationException) {
      throw error
    } catch (error: HttpException) {
      throw mapProfileAvatarServerError(error)
    } catch (error: IOException) {
      throw ProfileAvatarUploadException(error)
    }

  private suspend fun commitProfile(
    expectedSession: AuthSessionSnapshot,
    profile: UserProfileDto
  ) {
    // A null or blank avatarUrl stores null and so clears the saved avatar, while a non-blank one
    // that cannot be resolved aborts the commit.
    val resolvedUrl =
      profile.avatarUrl
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { resolveProfileAvatarUrl(it, "https://app.example/") ?: throw ProfileAvatarUploadException() }
    // A null result means the session changed after the server had already accepted the new
    // avatar.
    val committed =
      tokenStore.withMatchingActiveSession(expectedSession) {
        appPreferences.setProfileAvatarUri(resolvedUrl)
      }
    if (committed == null) throw ProfileAvatarSessionChangedException()
  }

  /**
   * Compares the caller's snapshot with the current session, so a request for a replaced account
   * fails before anything is prepared.
   */
  private suspend fun requireActive(expectedSession: AuthSessionSnapshot) {
    val activeSession = tokenStore.currentSession()
    if (!isMatchingActiveSession(expectedSession, activeSession)) {
      throw ProfileAvatarSessionChangedException()
    }
  }
}
