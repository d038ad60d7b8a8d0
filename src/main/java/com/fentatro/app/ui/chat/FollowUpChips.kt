/*
 * Builds at most two follow-up suggestion chips for an assistant message from fixed rules, and
 * strips an image that only repeats a web search picture. deterministicFollowUpChips checks for
 * media on the copy from withoutDuplicateWebSearchImage, but checks for links in the original
 * message's presentation markdown. legacyStandaloneWebImageUrlOrNull catches older messages that
 * saved a Wikimedia URL as a finished generated image.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.chatFeaturePresentationMarkdown
import com.fentatro.app.data.web.isAllowedWikimediaImageUrl
import com.fentatro.app.data.web.isWebSearchImageEcho
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType

fun deterministicFollowUpChips(message: ChatMessage): List<FollowUpChip> {
    if (message.role != ChatMessage.Role.Assistant) return emptyList()
    // The cleaned copy keeps an echoed search image from offering another variant.
    val clean = message.withoutDuplicateWebSearchImage()
    val markdown = message.chatFeaturePresentationMarkdown()
    val chips = mutableListOf<FollowUpChip>()
    if (clean.hasCompletedGeneratedMedia()) {
        chips += FollowUpChip("Ещё вариант", "Сделай ещё один вариант")
    }
    if (markdown.containsVkusVillBasketLink()) {
        chips += FollowUpChip(
            "Напомнить купить",
            "Напомни мне сегодня в 19:00 оформить корзину ВкусВилл",
        )
    }
    if (markdown.contains("kudago.com", ignoreCase = true)) {
        chips += FollowUpChip("Напомни сходить", "Напомни мне про эти события в субботу утром")
    }
    // List order sets priority: when all three rules match, the kudago chip is dropped.
    return chips.take(2)
}

/** Drops an assistant image that only repeats the web search picture. */
fun ChatMessage.withoutDuplicateWebSearchImage(): ChatMessage {
    if (role != ChatMessage.Role.Assistant) return this
    if (!isWebSearchImageEcho(webSearchImage, imageUrl) && legacyStandaloneWebImageUrlOrNull() == null) return this
    return copy(
        imageUrl = null,
        generatedMediaType = when {
            // A video stays completed media. A running generation keeps its type. Otherwise the
            // type is cleared, so hasCompletedGeneratedMedia returns false.
            !videoUrl.isNullOrBlank() -> GeneratedMediaType.Video
            isGeneratingMedia -> generatedMediaType
            else -> null
        },
    )
}

/** Wikimedia image stored as a finished generated image by older messages, if any. */
fun ChatMessage.legacyStandaloneWebImageUrlOrNull(): String? {
    // Only a finished, non-video assistant image with no structured search image qualifies.
    if (role != ChatMessage.Role.Assistant ||
        webSearchImage != null ||
        generatedMediaType != GeneratedMediaType.Image ||
        isGeneratingMedia ||
        !videoUrl.isNullOrBlank()
    ) {
        return null
    }
    return imageUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { isAllowedWikimediaImageUrl(it) }
}

fun ChatMessage.hasCompletedGeneratedMedia(): Boolean = when (generatedMediaType) {
    null -> false
    // A blank URL means the media has not completed.
    com.fentatro.app.domain.models.GeneratedMediaType.Image -> !imageUrl.isNullOrBlank()
    com.fentatro.app.domain.models.GeneratedMediaType.Video -> !videoUrl.isNullOrBlank()
}

/**
 * Matches only VkusVill links found by extractChatActionLinks, not plain text mentions.
 */
private fun String.containsVkusVillBasketLink(): Boolean =
    extractChatActionLinks(this).links.any { it.kind == ChatActionLinkKind.VkusVill }
