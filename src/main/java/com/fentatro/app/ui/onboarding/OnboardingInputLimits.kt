/*
 * Caps login and activation inputs by truncating them to fixed lengths, and offers a rough email
 * shape check.
 */
package com.fentatro.app.ui.onboarding

const val MAX_LOGIN_EMAIL_LENGTH = 128

const val MAX_LOGIN_PASSWORD_LENGTH = 256

const val MAX_ACTIVATION_TOKEN_LENGTH = 2048

internal fun String.limitLoginEmail(): String =
    take(MAX_LOGIN_EMAIL_LENGTH)

internal fun String.limitLoginPassword(): String =
    take(MAX_LOGIN_PASSWORD_LENGTH)

internal fun String.limitActivationToken(): String =
    take(MAX_ACTIVATION_TOKEN_LENGTH)

/** Lightweight local format check only. */
internal fun String.isLikelyEmail(): Boolean {
    val trimmed = trim()
    val at = trimmed.indexOf('@')
    if (at <= 0 || at != trimmed.lastIndexOf('@') || at >= trimmed.lastIndex - 2) {
        return false
    }
    val domain = trimmed.substring(at + 1)
    return domain.contains('.') && trimmed.none(Char::isWhitespace)
}
