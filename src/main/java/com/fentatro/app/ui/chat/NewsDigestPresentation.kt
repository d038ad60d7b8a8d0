/*
 * Holds a news digest as a plain list of its stories.
 */
package com.fentatro.app.ui.chat

data class NewsDigestPresentation(
    val stories: List<NewsDigestStory>,
)
