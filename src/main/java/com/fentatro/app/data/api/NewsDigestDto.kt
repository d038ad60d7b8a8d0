/*
 * Groups news items, with heroIndex picking the lead item and a flag saying whether that pick was
 * explicit.
 */
package com.fentatro.app.data.api

data class NewsDigestDto(
    val items: List<NewsDigestItemDto>,
    val heroIndex: Int,
    val hasExplicitHero: Boolean = true,
)
