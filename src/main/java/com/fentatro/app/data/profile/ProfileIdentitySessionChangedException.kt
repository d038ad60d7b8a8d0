/*
 * Signals a changed session, always with one fixed Russian sign-in-again message and an optional
 * cause.
 */
package com.fentatro.app.data.profile

class ProfileIdentitySessionChangedException(cause: Throwable? = null) : IllegalStateException(
    "Сессия изменилась. Войдите снова и повторите.",
    cause,
)
