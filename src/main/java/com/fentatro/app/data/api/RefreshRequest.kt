/*
 * Wraps a refresh token as the body of a token refresh request.
 */
package com.fentatro.app.data.api

data class RefreshRequest(
    val refreshToken: String,
)
