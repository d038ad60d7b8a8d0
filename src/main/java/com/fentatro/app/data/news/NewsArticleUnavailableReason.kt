/*
 * Reasons an article fetch can fail, carried by the unavailable result case.
 */
package com.fentatro.app.data.news

enum class NewsArticleUnavailableReason {
    INVALID_URL,
    BLOCKED_ADDRESS,
    TOO_MANY_REDIRECTS,
    NETWORK,
    TIMED_OUT,
    HTTP_ERROR,
    UNSUPPORTED_CONTENT,
    TOO_LARGE,
    EMPTY_ARTICLE,
}
