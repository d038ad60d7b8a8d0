/*
 * Function value that returns a chat message's id, usable as a key selector.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

private val chatMessageIdOf: (ChatMessage) -> String = { message -> message.id }
