/*
 * Failure and deactivation events carry their session epoch; success carries none.
 */
package com.fentatro.app.data.auth

sealed interface AuthEvent {
    data class AuthFailed(val sessionEpoch: Long) : AuthEvent

    data class Deactivated(val sessionEpoch: Long) : AuthEvent

    data object AuthSuccess : AuthEvent
}
