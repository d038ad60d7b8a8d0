/*
 * Holds a response's SHA-256 digest with an optional text excerpt.
 */
package com.fentatro.app.ui.chat

internal data class AiResponseEvidence(
    val sha256: String,
    val excerpt: String?
)
