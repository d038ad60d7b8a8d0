/*
 * Request body pairing a password reset token with the new password.
 */
package com.fentatro.app.data.api

data class ResetPasswordRequest(
    val token: String,
    val newPassword: String,
)
