/*
 * Holds nullable session tokens and their epoch, with a start time that defaults to zero.
 */
package com.fentatro.app.data.auth

data class AuthSessionSnapshot(
    val accessToken: String?,
    val refreshToken: String?,
    val epoch: Long,
    val startedAtMillis: Long = 0L
)
