/*
 * Identifies an assistant response for rating; stateKey combines the message and session ids
 * through aiResponseRatingStateKey.
 */
package com.fentatro.app.ui.chat

internal data class AiResponseRatingTarget(
    val messageId: String,
    val sessionId: String?,
    val responseSha256: String?,
    val assistantTurnIndex: Int?,
    val privateChat: Boolean,
) {
    val stateKey: String get() = aiResponseRatingStateKey(messageId, sessionId)
}
