/*
 * Records one tracked generation by its message id and start time, with an optional media type.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.GeneratedMediaType

internal data class ChatHeaderTrackedGeneration(
    val messageId: String,
    val mediaType: GeneratedMediaType?,
    val startedAtMillis: Long,
)
