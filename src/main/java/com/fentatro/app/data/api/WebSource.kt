/*
 * One web source: required title and URL, plus optional snippet, publisher, date and image.
 */
package com.fentatro.app.data.api

data class WebSource(
    val title: String,
    val url: String,
    val snippet: String?,
    val publisher: String? = null,
    val publishedAt: String? = null,
    val imageUrl: String? = null,
    val imageAlt: String? = null
)
