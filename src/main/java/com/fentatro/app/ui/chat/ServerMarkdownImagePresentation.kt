/*
 * Pulls the first markdown image out of an assistant message as a hero, with its URL run through
 * resolveServerMediaUrl. withRenderedServerMarkdownHero then puts the leftover markdown into the
 * message and drops a matching explicit image.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.resolveServerMediaUrl
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType

/**
 * Alt text is up to 240 characters with no ] or line break. The URL is group 2 when it is in angle
 * brackets and group 3 otherwise, and a quoted title is ignored.
 */
private val SERVER_MARKDOWN_IMAGE_PATTERN = Regex(
    """!\[([^]\r\n]{0,240})]\(\s*(?:<([^>\s]+)>|([^\s)]+))(?:\s+(?:"[^"]*"|'[^']*'))?\s*\)""",
    RegexOption.IGNORE_CASE,
)

private val MARKDOWN_ALT_DECORATION_PATTERN = Regex("""[`*_~]+""")
private val EXCESS_BLANK_LINES_PATTERN = Regex("""\n[ \t]*\n(?:[ \t]*\n)+""")

internal fun ChatMessage.serverMarkdownHeroImageOrNull(
    apiBaseUrl: String = "https://app-server.example/",
): ServerMarkdownHeroImage? {
    if (role != ChatMessage.Role.Assistant) return null
    val match = SERVER_MARKDOWN_IMAGE_PATTERN.find(content) ?: return null
    val reference = match.groups[2]?.value ?: match.groups[3]?.value ?: return null
    val imageUrl = resolveServerMediaUrl(
        reference,
        apiBaseUrl,
        true,
        false,
        true,
    ) ?: return null
    // Backticks, asterisks, underscores and tildes are stripped from the alt text, and a blank
    // result falls back to a fixed caption.
    val contentDescription = match.groups[1]?.value
        ?.replace(MARKDOWN_ALT_DECORATION_PATTERN, "")
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?: "Изображение к ответу"
    // For example, "A\n\n![x](u)\n\nB" leaves four newlines after removal, which collapse to
    // "A\n\nB".
    val displayMarkdown = content
        .removeRange(match.range)
        .replace(EXCESS_BLANK_LINES_PATTERN, "\n\n")
        .trim()
    return ServerMarkdownHeroImage(
        imageUrl = imageUrl,
        contentDescription = contentDescription,
        displayMarkdown = displayMarkdown,
    )
}

internal fun ChatMessage.withRenderedServerMarkdownHero(
    hero: ServerMarkdownHeroImage,
    apiBaseUrl: String = "https://app-server.example/",
): ChatMessage {
    // This is false when imageUrl is null. When it is true, the explicit image duplicates the hero
    // and is dropped, and the media type is kept only for a video or ongoing generation.
    val explicitHeroMatches = imageUrl
        ?.let { resolveServerMediaUrl(it, apiBaseUrl, true, false, true) } ==
        hero.imageUrl
    return copy(
        content = hero.displayMarkdown,
        imageUrl = imageUrl.takeUnless { explicitHeroMatches },
        generatedMediaType = when {
            !explicitHeroMatches -> generatedMediaType
            !videoUrl.isNullOrBlank() -> GeneratedMediaType.Video
            isGeneratingMedia -> generatedMediaType
            else -> null
        },
    )
}
