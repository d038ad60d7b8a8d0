package com.fentatro.app.data.news

/** Clean reading content extracted from an article page. */
data class NewsArticle(
    /** URL the article was parsed from. */
    val url: String,
    val title: String,
    val byline: String?,
    /** Publication time as exposed by the page metadata, when available. */
    val publishedAt: String?,
    val paragraphs: List<String>,
    /** Site name from the page metadata, or the fallback source or host when the page omits it. */
    val source: String,
)
