/*
 * Holds an access token, plus a refresh token and user that may be null.
 */
package com.fentatro.app.data.api

data class AuthResponse(val accessToken: String, val refreshToken: String?, val user: UserDto?)
