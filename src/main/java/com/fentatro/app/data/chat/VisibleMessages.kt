/*
 * Produces the messages to show by removing hidden media.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.media.TrashEntry
import com.fentatro.app.domain.models.ChatMessage

/**
 * Delegates to withHiddenMediaRemoved, passing the hidden paths and trash entries unchanged.
 */
private fun visibleMessages(
    messages: List<ChatMessage>,
    hiddenPaths: Set<String>,
    trash: List<TrashEntry>,
): List<ChatMessage> = messages.withHiddenMediaRemoved(hiddenPaths, trash)
