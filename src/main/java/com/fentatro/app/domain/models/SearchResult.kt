/*
 * One search hit, tying a session to its snippet and matched role.
 */
package com.fentatro.app.domain.models

data class SearchResult(
    val sessionId: String,
    val title: String,
    val snippet: String,
    val matchedRole: String,
    val createdAt: Long
)
