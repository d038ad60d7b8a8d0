/*
 * Holds reader state for one news story; a new instance defaults to loading, with no article or
 * error yet.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.news.NewsArticle
import com.fentatro.app.data.news.NewsFeedStory

data class NewsArticleReaderState(
    val story: NewsFeedStory,
    val article: NewsArticle? = null,
    val loading: Boolean = true,
    val error: String? = null
)
