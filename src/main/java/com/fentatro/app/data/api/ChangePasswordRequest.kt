/*
 * Request body with the current password and its replacement, both required.
 */
package com.fentatro.app.data.api

data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String,
)
