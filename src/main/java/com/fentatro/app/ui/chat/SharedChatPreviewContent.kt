/*
 * Builds share-preview data from a chat message: an image URL plus caption text with the image
 * markdown removed.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.withoutRenderedGeneratedVideoLink
import com.fentatro.app.data.features.chatFeaturePresentationMarkdown
import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage

/**
 * Matches only absolute http or https URLs, not angle-bracket ones, with an optional double-quoted
 * title.
 */
private val markdownImagePattern =
    Regex("""!\[[^\]]*]\(\s*(https?://[^)\s]+)(?:\s+"[^"]*")?\s*\)""", RegexOption.IGNORE_CASE)

internal fun sharedPreviewImageUrl(message: ChatMessage): String? {
    val markdown = message.chatFeaturePresentationMarkdown()
    // A trimmed, non-empty explicit imageUrl wins; otherwise the first matching image in the
    // presentation markdown is used.
    return message.imageUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: markdownImagePattern.find(markdown)?.groupValues?.getOrNull(1)
}

internal fun sharedPreviewText(message: ChatMessage): String {
    val caption = message.copy(content = message.content.withoutRenderedGeneratedVideoLink(message.videoUrl))
        .chatFeaturePresentationText()
    // Image syntax is removed so the caption carries only text.
    return markdownImagePattern.replace(caption, "").trim()
}
