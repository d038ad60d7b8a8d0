/*
 * Describes one feed story; title, source and url are always set, while the other fields may be
 * null.
 */
package com.fentatro.app.data.news

data class NewsFeedStory(
    val title: String,
    val summary: String?,
    val imageUrl: String?,
    val source: String,
    val url: String,
    val publishedAt: String?,
    val category: String?,
)
