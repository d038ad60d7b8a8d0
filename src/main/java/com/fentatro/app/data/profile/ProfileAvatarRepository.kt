package com.fentatro.app.data.profile

import com.fentatro.app.data.api.UserProfileDto
import com.fentatro.app.data.auth.resolveServerMediaUrl
import java.util.Locale
import retrofit2.HttpException
import retrofit2.Response

internal fun resolveProfileAvatarUrl(rawUrl: String, apiBaseUrl: String): String {
    return resolveServerMediaUrl(
        rawUrl = rawUrl,
        apiBaseUrl = apiBaseUrl,
        allowCrossOrigin = false,
        requireSameOriginForCredentials = true,
    )
}

internal fun mapProfileAvatarServerError(error: HttpException): Throwable {
    // An unreadable error body becomes empty text, leaving only the status code to decide.
    // Lowercasing makes marker matching case-insensitive.
    val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }
        .getOrDefault("")
        .lowercase(Locale.ROOT)
    // Order matters: 401 wins over any body marker, and the size check precedes the type markers.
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

internal suspend fun profileAfterSuccessfulAvatarMutation(
    response: Response<UserProfileDto>,
    loadProfile: suspend () -> UserProfileDto,
): UserProfileDto {
    requireSuccessfulProfileAvatarMutation(response)
    // A missing body or blank avatarUrl makes this reload the profile instead.
    return response.body()?.takeIf { !it.avatarUrl.isNullOrBlank() } ?: loadProfile()
}
