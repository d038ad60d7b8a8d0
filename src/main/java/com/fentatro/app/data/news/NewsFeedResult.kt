/*
 * Carries the outcome of a feed load: a snapshot on success, or a failure error.
 */
package com.fentatro.app.data.news

sealed interface NewsFeedResult {
    data class Success(val snapshot: NewsFeedSnapshot) : NewsFeedResult

    data class Failure(val error: NewsFeedFailure) : NewsFeedResult
}
