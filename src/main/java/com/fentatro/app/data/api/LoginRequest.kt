/*
 * Login credentials, plus an optional activation token that defaults to null.
 */
package com.fentatro.app.data.api

data class LoginRequest(
    val email: String,
    val password: String,
    val activationToken: String? = null
)
