package com.fentatro.app.data.profile

import java.io.IOException

/**
 * The image is larger than maximumBytes, locally or by the server's limit.
 */
class ProfileAvatarTooLargeException(
    val maximumBytes: Long,
) : IOException("Selected image is larger than $maximumBytes bytes")
