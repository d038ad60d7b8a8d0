/*
 * I/O failure from ranged video loading, with its failure kind and, when known, HTTP status and
 * content type.
 */
package com.fentatro.app.ui.chat

import java.io.IOException

internal class VideoRangeDataSourceException(
    val kind: VideoRangeFailureKind,
    message: String,
    val httpStatus: Int? = null,
    val responseContentType: String? = null,
    cause: Throwable? = null
) : IOException(message, cause)
