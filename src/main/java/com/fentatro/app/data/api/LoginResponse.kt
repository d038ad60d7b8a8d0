/*
 * Login reply: the token pair, the user, and a password-change flag defaulting to false.
 */
package com.fentatro.app.data.api

data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
    val requiresPasswordChange: Boolean = false
)
