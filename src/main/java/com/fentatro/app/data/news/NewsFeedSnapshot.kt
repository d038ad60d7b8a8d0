/*
 * Holds one loaded news feed: its stories, the index of the hero story among them, the interests
 * requested, and when it was received.
 */
package com.fentatro.app.data.news

data class NewsFeedSnapshot(
    val stories: List<NewsFeedStory>,
    val heroIndex: Int,
    val requestedInterests: List<String>,
    val receivedAtMillis: Long,
    val heroKind: NewsFeedHeroKind = NewsFeedHeroKind.LATEST,
    val provenance: NewsFeedProvenance = NewsFeedProvenance.STRUCTURED_DIGEST,
)
