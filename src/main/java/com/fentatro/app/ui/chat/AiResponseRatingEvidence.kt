/*
 * Wraps the response SHA-256 sent as evidence in rating envelopes.
 */
package com.fentatro.app.ui.chat

internal data class AiResponseRatingEvidence(
    val sha256: String
)
