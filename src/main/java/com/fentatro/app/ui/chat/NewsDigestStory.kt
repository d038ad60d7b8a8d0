/*
 * One digest story: title, url and host are required, while other details may be null.
 */
package com.fentatro.app.ui.chat

data class NewsDigestStory(
    val title: String,
    val url: String,
    val host: String,
    val snippet: String?,
    val publisher: String?,
    val publishedAt: String?,
    val imageUrl: String?,
    val imageAlt: String?,
)
