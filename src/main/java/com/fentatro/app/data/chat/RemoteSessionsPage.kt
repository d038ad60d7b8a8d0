/*
 * Holds one page of chat sessions, three session ID sets and a possible-truncation flag.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.ChatSession

data class RemoteSessionsPage(
    val sessions: List<ChatSession>,
    val projectIdPresentSessionIds: Set<String>,
    val privateSessionIds: Set<String>,
    val publicSessionIds: Set<String>,
    val mayBeTruncated: Boolean
)
