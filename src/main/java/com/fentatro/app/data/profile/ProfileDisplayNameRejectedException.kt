package com.fentatro.app.data.profile

/**
 * The server answered but did not keep the requested name.
 */
class ProfileDisplayNameRejectedException : IllegalStateException(
    "Сервер не принял это имя. Попробуйте другое.",
)
