/*
 * Outcome of an article fetch: the loaded article, or why it is unavailable.
 */
package com.fentatro.app.data.news

sealed interface NewsArticleResult {
    data class Available(val article: NewsArticle) : NewsArticleResult

    data class Unavailable(val reason: NewsArticleUnavailableReason) : NewsArticleResult
}
