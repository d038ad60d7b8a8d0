package com.fentatro.app.data.profile

import java.io.IOException

/**
 * The profile request did not reach the server or its answer was lost.
 */
class ProfileDisplayNameNetworkException(cause: Throwable? = null) : IOException(
    "Нет связи, попробуй ещё раз",
    cause,
)
