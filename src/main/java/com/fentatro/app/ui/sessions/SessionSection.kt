/*
 * Pairs a SessionGroup with the chat sessions listed under it.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.domain.models.ChatSession

data class SessionSection(
    val group: SessionGroup,
    val sessions: List<ChatSession>,
)
