/*
 * Removes a generated-video markdown link from message text when the link's target matches a given
 * video URL, and extracts the URL of such a link. Before comparison, targets are trimmed of
 * whitespace and quotes and then resolved through resolveServerMediaUrl.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.auth.resolveServerMediaUrl

private val renderedGeneratedVideoLinkRegex = Regex(
    """(?imu)^[\t ]*\[(?:Видео готово|Сгенерированное видео)]\(([^)\s]+)(?:\s+"[^"]*")?\)[\t ]*$"""
)
private val renderedGeneratedVideoLabelRegex = Regex(
    """(?imu)^[\t ]*(?:Видео готово|Сгенерированное видео)[\t ]*$"""
)
private val excessGeneratedVideoBodyBreaksRegex = Regex("""\n[\t ]*\n(?:[\t ]*\n)+""")

internal fun String.withoutRenderedGeneratedVideoLink(videoUrl: String?): String {
    val normalizedVideoUrl = videoUrl
        ?.let(::normalizeRenderedGeneratedVideoUrl)
        ?: return this
    var removedMatchingLink = false
    val withoutLink = renderedGeneratedVideoLinkRegex.replace(this) { match ->
        val linkTarget = match.groupValues.getOrNull(1)?.let(::normalizeRenderedGeneratedVideoUrl)
        if (linkTarget == normalizedVideoUrl) {
            removedMatchingLink = true
            ""
        } else {
            match.value
        }
    }
    // Any standalone label line is removed and counts as a removal, even when no link target
    // matched.
    val withoutVisibleLabel = renderedGeneratedVideoLabelRegex.replace(withoutLink) {
        removedMatchingLink = true
        ""
    }
    // If nothing was removed, the original text comes back unchanged. Otherwise, three or more
    // consecutive line breaks collapse to one blank line, and the text is trimmed.
    return if (!removedMatchingLink) {
        this
    } else {
        excessGeneratedVideoBodyBreaksRegex.replace(withoutVisibleLabel, "\n\n").trim()
    }
}

/**
 * Returns the first link target as written, without normalization.
 */
internal fun generatedVideoLinkUrlOrNull(content: String): String? =
    renderedGeneratedVideoLinkRegex.find(content)
        ?.groupValues
        ?.getOrNull(1)

private fun normalizeRenderedGeneratedVideoUrl(value: String): String? {
    val trimmed = value
        .trim()
        .trim('"', '\'')
        .takeIf(String::isNotBlank)
        ?: return null
    return resolveServerMediaUrl(trimmed, "https://media-host.example/", true, true, true)
}
