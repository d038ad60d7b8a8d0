/*
 * Sealed base for feature AI errors; extending IOException lets IOException handlers catch them.
 */
package com.fentatro.app.data.features

import java.io.IOException

sealed class FeatureAiException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
