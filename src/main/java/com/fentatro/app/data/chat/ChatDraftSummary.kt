/*
 * Holds a saved draft. sessionId is the non-blank text after the "draft:session:" key prefix,
 * otherwise null.
 */
package com.fentatro.app.data.chat

data class ChatDraftSummary(
    val storageKey: String,
    val text: String,
    val updatedAtMillis: Long?,
) {
    val sessionId: String?
        get() =
            storageKey
                .takeIf { it.startsWith("draft:session:") }
                ?.removePrefix("draft:session:")
                ?.takeIf { it.isNotBlank() }
}
