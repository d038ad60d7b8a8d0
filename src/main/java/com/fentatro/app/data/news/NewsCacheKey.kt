/*
 * Keys cached news to one auth session and interest list; any change in start time, epoch or
 * interest order gives a new key.
 */
package com.fentatro.app.data.news

import com.fentatro.app.data.auth.AuthSessionSnapshot

internal data class NewsCacheKey(
    val sessionStartedAtMillis: Long,
    val sessionEpoch: Long,
    val interests: List<String>,
) {
    companion object {
        fun from(session: AuthSessionSnapshot, interests: List<String>): NewsCacheKey =
            NewsCacheKey(session.startedAtMillis, session.epoch, interests)
    }
}
