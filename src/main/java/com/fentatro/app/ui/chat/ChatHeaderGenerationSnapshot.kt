/*
 * Captures one generation as the chat header sees it: the message, the media type, the start time,
 * and running and result-ready flags.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.GeneratedMediaType

internal data class ChatHeaderGenerationSnapshot(
    val messageId: String?,
    val mediaType: GeneratedMediaType?,
    val startedAtMillis: Long,
    val isGenerating: Boolean,
    val resultReady: Boolean,
)
