package com.fentatro.app.data.profile

/**
 * The server refused the profile request with an HTTP error other than 401.
 */
class ProfileDisplayNameSaveException(cause: Throwable? = null) : IllegalStateException(
    "Не удалось сохранить имя. Попробуйте ещё раз.",
    cause,
)
