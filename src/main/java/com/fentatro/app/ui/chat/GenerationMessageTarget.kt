/*
 * Holds a ChatMessage together with a persisted flag, as an immutable value.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

data class GenerationMessageTarget(
    val message: ChatMessage,
    val persisted: Boolean,
)
