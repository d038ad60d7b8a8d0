package com.fentatro.app.data.profile

import com.fentatro.app.data.api.UpdateUserProfileRequest
import com.fentatro.app.data.api.UserProfileDto
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

const val MAX_PROFILE_DISPLAY_NAME_LENGTH = 64

/**
 * Trims, collapses each whitespace run to one space, then caps at 64 chars; e.g. "  Ann \t Lee "
 * becomes "Ann Lee".
 */
fun normalizeProfileDisplayName(value: String): String =
    value.trim().replace(Regex("\\s+"), " ").take(MAX_PROFILE_DISPLAY_NAME_LENGTH)

fun canonicalServerDisplayName(profile: UserProfileDto): String =
    normalizeProfileDisplayName(profile.name.orEmpty())

/**
 * A blank name, city or context is sent as null and missing lists as empty; other fields are
 * resent from this profile.
 */
fun UserProfileDto.withDisplayName(displayName: String): UpdateUserProfileRequest =
    UpdateUserProfileRequest(
        name = normalizeProfileDisplayName(displayName).takeIf { it.isNotBlank() },
        city = city?.trim()?.takeIf { it.isNotBlank() },
        context = context?.trim()?.takeIf { it.isNotBlank() },
        interests = interests.orEmpty(),
        customTopics = customTopics.orEmpty(),
    )

suspend fun updateRemoteDisplayName(
    displayName: String,
    loadProfile: suspend () -> UserProfileDto,
    updateProfile: suspend (UpdateUserProfileRequest) -> UserProfileDto,
): UserProfileDto {
    val normalized = normalizeProfileDisplayName(displayName)
    // Loaded outside the try, so a failure here skips the reload check.
    val currentProfile = loadProfile()
    // Only an IOException triggers the reload check; an HttpException from the update propagates.
    return try {
        val response = updateProfile(currentProfile.withDisplayName(normalized))
        // Both sides are normalized, so whitespace-only differences still match.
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
            // Rethrows the update's own error, never the reload error.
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
    // Null and false are both treated as a changed session.
    val committed = withMatchingSession {
        updateRoom(canonicalName)
        updateTokenStore(canonicalName)
    } ?: throw ProfileIdentitySessionChangedException()
    if (!committed) throw ProfileIdentitySessionChangedException()
}
