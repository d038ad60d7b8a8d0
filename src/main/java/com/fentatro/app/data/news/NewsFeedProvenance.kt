package com.fentatro.app.data.news

/** Source provenance for a News Feed snapshot. */
enum class NewsFeedProvenance {
    STRUCTURED_DIGEST,
    INTERNET_FALLBACK,
    SEARCH_FALLBACK,
}
