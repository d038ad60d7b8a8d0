package com.fentatro.app.data.api

/**
 * Request body asking the server to mail a password-reset link to this address.
 */
data class ForgotPasswordRequest(
    val email: String,
)
