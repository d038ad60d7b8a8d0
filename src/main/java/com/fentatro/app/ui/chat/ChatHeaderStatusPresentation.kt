/*
 * Carries what a chat header status shows: text and activity, plus generation details that stay
 * null unless a caller sets them.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.network.NetworkConnectionQuality
import com.fentatro.app.domain.models.GeneratedMediaType

/**
 * Connection quality defaults to Good when a caller leaves it out.
 */
internal data class ChatHeaderStatusPresentation(
    val text: String,
    val activity: ChatHeaderActivity,
    val generationKey: String? = null,
    val generationStartedAtMillis: Long? = null,
    val generationMediaType: GeneratedMediaType? = null,
    val connectionQuality: NetworkConnectionQuality = NetworkConnectionQuality.Good,
)
