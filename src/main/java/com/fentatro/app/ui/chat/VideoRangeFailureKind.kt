/*
 * Failure kinds for VideoRangeDataSourceException: closed sources, bad input, HTTP responses, byte
 * limits and network errors.
 */
package com.fentatro.app.ui.chat

internal enum class VideoRangeFailureKind {
    CLOSED,
    INVALID_READ,
    INVALID_URL,
    NO_AUTHENTICATED_SESSION,
    HTTP_STATUS,
    UNSUPPORTED_CONTENT_TYPE,
    INVALID_CONTENT_RANGE,
    IGNORED_RANGE_TOO_LARGE,
    BYTE_BUDGET_EXCEEDED,
    RESPONSE_BODY_MISMATCH,
    NETWORK_IO
}
