/*
 * Keeps what one user stop left for an assistant message and checks two things: whether it applies
 * to the session and auth epoch being viewed, and whether the persisted copy of that message
 * already matches the stopped state.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

// The retained panel override for one user stop: the typed search state and
// the image that belonged to that stopped answer.
internal data class StoppedWebSearchPanelOverride(
    val messageId: String,
    val sessionId: String?,
    val authEpoch: Long,
    val retainedPanel: WebSearchPanel?,
) {
    /**
     * This is true only with an active account and when both the session id and the auth epoch
     * equal the stored ones; two null session ids count as equal.
     */
    fun appliesTo(
        observedSessionId: String?,
        activeAuthEpoch: Long,
        hasActiveAccount: Boolean,
    ): Boolean =
        hasActiveAccount &&
            sessionId == observedSessionId &&
            authEpoch == activeAuthEpoch

    fun isSatisfiedBy(persistedMessages: List<ChatMessage>): Boolean {
        val persisted = persistedMessages.firstOrNull {
            it.id == messageId && it.sessionId == sessionId
        } ?: return false
        // A retained panel without an image counts as no panel, so the persisted message must then
        // carry neither a query nor an image. Otherwise its query and image must equal the
        // retained ones. In every case it must have stopped streaming, not be generating media,
        // and have no sources.
        val expectedPanel = retainedPanel?.takeIf { it.image != null }
        val expectedQuery = expectedPanel?.query
        val expectedImage = expectedPanel?.image
        return !persisted.streaming &&
            !persisted.isGeneratingMedia &&
            persisted.webSearchSources.isEmpty() &&
            if (expectedPanel == null) {
                persisted.webSearchQuery == null && persisted.webSearchImage == null
            } else {
                persisted.webSearchQuery == expectedQuery &&
                    persisted.webSearchImage == expectedImage
            }
    }
}
