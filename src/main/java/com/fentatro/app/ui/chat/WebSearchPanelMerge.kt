package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.web.WebSearchImage
import com.fentatro.app.domain.models.ChatMessage

internal const val MANUALLY_STOPPED_REPLY_TEXT = "Остановлено"
private const val MAX_MERGED_WEB_SEARCH_SOURCES = 12

/** Merges server-sent sources into the panel, dropping any image and lookup state. */
internal fun mergeServerWebSearchResultPanel(
    messageId: String,
    panelQuery: String,
    incomingSources: List<WebSource>,
    existingPanel: WebSearchPanel?,
): WebSearchPanel {
    // Unlike mergeWebSearchResultPanel, a running image lookup is discarded here.
    return WebSearchPanel(
        messageId = messageId,
        query = panelQuery,
        sources = mergeWebSearchSources(existingPanel?.sources.orEmpty(), incomingSources),
        image = null,
        imageLoading = false,
        imageLookupKey = null,
    )
}

/**
 * Builds the next web-search panel and decides whether a new cover-image lookup should start.
 *
 * This is a pure function; an active lookup is kept, and a new one starts only when the panel has
 * no image, the candidate key is not blank, lookups are allowed and the key was not tried before.
 */
internal fun mergeWebSearchResultPanel(
    messageId: String,
    panelQuery: String,
    incomingSources: List<WebSource>,
    existingPanel: WebSearchPanel?,
    candidateLookupKey: String?,
    imageLookupAllowed: Boolean,
    candidateAlreadyAttempted: Boolean,
): WebSearchResultPanelMerge {
    // A lookup counts as active only while the panel is loading and has a non-blank key. A
    // leftover key with imageLoading false is ignored.
    val activeLookupKey = existingPanel
        ?.takeIf { it.imageLoading }
        ?.imageLookupKey
        ?.takeIf { it.isNotBlank() }
    val normalizedCandidate = candidateLookupKey?.takeIf { it.isNotBlank() }
    // At most one lookup runs per panel, and none starts once an image exists. A null or blank
    // candidate never starts one.
    val startNewImageLookup = existingPanel?.image == null &&
        activeLookupKey == null &&
        normalizedCandidate != null &&
        imageLookupAllowed &&
        !candidateAlreadyAttempted
    val image = existingPanel?.image
    val panel = WebSearchPanel(
        messageId = messageId,
        query = panelQuery,
        sources = mergeWebSearchSources(existingPanel?.sources.orEmpty(), incomingSources),
        image = image,
        imageLoading = activeLookupKey != null || startNewImageLookup,
        imageLookupKey = when {
            activeLookupKey != null -> activeLookupKey
            startNewImageLookup -> normalizedCandidate
            else -> null
        },
    )
    return WebSearchResultPanelMerge(
        panel = panel,
        shouldStartImageLookup = startNewImageLookup,
    )
}

// Digest sources come first; the existing panel's query, image and lookup state are kept.
internal fun mergeNewsDigestWebSearchPanel(
    messageId: String,
    fallbackQuery: String,
    digestSources: List<WebSource>,
    existingPanel: WebSearchPanel?,
): WebSearchPanel {
    val panelQuery = existingPanel?.query?.takeIf { it.isNotBlank() } ?: fallbackQuery
    // Digest sources go first, so they win duplicate URLs and the cap.
    val sources = mergeWebSearchSources(digestSources, existingPanel?.sources.orEmpty())
    return if (existingPanel != null) {
        existingPanel.copy(
            messageId = messageId,
            query = panelQuery,
            sources = sources,
        )
    } else {
        WebSearchPanel(
            messageId = messageId,
            query = panelQuery,
            sources = sources,
        )
    }
}

/** Applies a finished image lookup only if the panel still waits for the same lookup key. */
internal fun completeWebSearchImageLookup(
    panel: WebSearchPanel?,
    expectedLookupKey: String,
    image: WebSearchImage?,
): WebSearchPanel? {
    // A null panel or a different key discards the result. A null image still ends loading,
    // leaving the panel without an image.
    return panel
        ?.takeIf { it.imageLookupKey == expectedLookupKey }
        ?.copy(image = image, imageLoading = false, imageLookupKey = null)
}

internal fun mergeWebSearchSources(
    primary: List<WebSource>,
    secondary: List<WebSource>,
): List<WebSource> {
    val seen = HashSet<String>()
    return (primary + secondary)
        .filter { seen.add(it.url.trim()) }
        .take(MAX_MERGED_WEB_SEARCH_SOURCES)
}

/**
 * Panel kept after a manual stop: only a cover image survives, links and image lookup state are
 * dropped. Returns null when there is no image to keep.
 */
internal fun retainedWebSearchPanelAfterStop(
    messageId: String,
    currentPanel: WebSearchPanel?,
    fallbackQuery: String? = null,
    fallbackImage: WebSearchImage? = null,
): WebSearchPanel? {
    val image = currentPanel?.image ?: fallbackImage ?: return null
    return WebSearchPanel(
        messageId = messageId,
        query = currentPanel?.query?.takeIf { it.isNotBlank() } ?: fallbackQuery.orEmpty(),
        sources = emptyList(),
        image = image,
        imageLoading = false,
        imageLookupKey = null,
    )
}

/** For a manually stopped assistant reply keeps only the cover image; otherwise returns the panel unchanged. */
internal fun WebSearchPanel.sanitizedForStoppedMessage(message: ChatMessage): WebSearchPanel? {
    return if (
        message.role == ChatMessage.Role.Assistant &&
        !message.streaming &&
        message.content.trim() == MANUALLY_STOPPED_REPLY_TEXT
    ) {
        // Falls back to the image stored on the message. With neither image the panel is dropped.
        val durableImage = image ?: message.webSearchImage ?: return null
        copy(sources = emptyList(), image = durableImage, imageLoading = false, imageLookupKey = null)
    } else {
        this
    }
}

/**
 * Re-applies or removes the retained panel of a stopped assistant message in both the message list
 * and the panel index.
 */
internal fun ChatUiState.withStoppedWebSearchPanel(
    messageId: String,
    retainedPanel: WebSearchPanel?,
): ChatUiState {
    // A retained panel without an image counts as no panel and is removed.
    val storedPanel = retainedPanel?.takeIf { it.image != null }?.copy(
        messageId = messageId,
        sources = emptyList(),
        imageLoading = false,
        imageLookupKey = null,
    )
    val adjustedMessages = messages.map { message ->
        if (message.id == messageId) message.withWebSearchPanel(storedPanel) else message
    }
    val adjustedPanels = if (storedPanel == null) {
        webSearchPanels - messageId
    } else {
        webSearchPanels + (messageId to storedPanel)
    }
    val adjustedLastPanel = when {
        // The last panel of another message is kept. If this message lost its panel, the newest
        // message that still has one is used, or null.
        lastWebSearch?.messageId != messageId -> lastWebSearch
        storedPanel != null -> storedPanel
        // Fall back to the latest panel still attached to a message.
        else -> adjustedMessages.asReversed().firstNotNullOfOrNull { message ->
            adjustedPanels[message.id]
        }
    }
    return copy(
        messages = adjustedMessages,
        lastWebSearch = adjustedLastPanel,
        webSearchPanels = adjustedPanels,
    )
}

/** Applies the retained panel's query and image to the active stream and clears its sources. */
internal fun ActiveChatStream.withStoppedWebSearchPanel(
    retainedPanel: WebSearchPanel?,
): ActiveChatStream = copy(
    webSearchQuery = retainedPanel?.query,
    webSearchSources = emptyList(),
    // Only the retained cover image survives a manual stop.
    webSearchImage = retainedPanel?.image,
)

/**
 * Builds the assistant message shown after a manual stop, falling back to the stop text when no
 * content was received.
 */
internal fun stoppedAssistantMessageAfterManualStop(
    activeStream: ActiveChatStream?,
    currentMessage: ChatMessage?,
    retainedPanel: WebSearchPanel?,
): ChatMessage? {
    val stoppedMessage = when {
        activeStream != null -> activeStream
            .withStoppedWebSearchPanel(retainedPanel)
            .toVisibleMessage()
            .copy(
                // Keep the partial text that was visible when the stream was stopped.
                content = activeStream.visibleContent.ifBlank { MANUALLY_STOPPED_REPLY_TEXT },
                streaming = false,
                pinned = currentMessage?.pinned ?: activeStream.pinned,
            )
        currentMessage != null -> currentMessage.copy(
            content = currentMessage.content.ifBlank { MANUALLY_STOPPED_REPLY_TEXT },
            streaming = false,
        )
        else -> null
    }
    return stoppedMessage?.withWebSearchPanel(retainedPanel)
}

/**
 * Applies a stopped reply to the visible transcript only when it belongs to the current session.
 */
internal fun ChatUiState.withStoppedAssistantMessage(
    stoppedMessage: ChatMessage?,
): ChatUiState {
    // A stopped reply from another session leaves the transcript untouched.
    return if (stoppedMessage != null && stoppedMessage.sessionId == sessionId) {
        copy(messages = upsertTransientMessage(messages, stoppedMessage))
    } else {
        this
    }
}
