/*
 * Pairs a news feed failure category with a message describing it.
 */
package com.fentatro.app.data.news

data class NewsFeedFailure(
    val kind: NewsFeedFailureKind,
    val message: String,
)
