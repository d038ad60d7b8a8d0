/*
 * Holds a file-private function value that reads a chat session's id field.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.domain.models.ChatSession

private val recoveredSessionsIdSelector: (ChatSession) -> String = ChatSession::id
