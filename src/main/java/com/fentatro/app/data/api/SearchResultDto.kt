/*
 * One search hit: a required session id and optional descriptive fields.
 */
package com.fentatro.app.data.api

data class SearchResultDto(
    val sessionId: String,
    val title: String?,
    val snippet: String?,
    val matchedRole: String?,
    val createdAt: String?,
)
