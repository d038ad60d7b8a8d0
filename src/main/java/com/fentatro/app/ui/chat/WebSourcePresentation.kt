/*
 * Holds the display fields for one web source. The snippet, publisher, date and image fields may
 * be null.
 */
package com.fentatro.app.ui.chat

internal data class WebSourcePresentation(
    val title: String,
    val url: String,
    val host: String,
    val snippet: String?,
    val publisher: String?,
    val publishedAt: String?,
    val imageUrl: String?,
    val imageAlt: String?
)
