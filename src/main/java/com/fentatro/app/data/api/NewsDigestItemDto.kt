/*
 * Describes one news item: title, source and link are non-null, the other details optional.
 */
package com.fentatro.app.data.api

data class NewsDigestItemDto(
    val title: String,
    val summary: String?,
    val imageUrl: String?,
    val source: String,
    val url: String,
    val publishedAt: String?,
    val category: String?,
)
