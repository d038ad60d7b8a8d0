/*
 * Pulls supported hotel, VkusVill basket and map links out of chat markdown, returning the
 * remaining text plus structured action links, and turns map links into a grouped presentation.
 * extractChatActionLinks first runs a cheap substring gate, then replaces markdown links and
 * afterwards bare URLs, handing each URL to toActionLink. toActionLink tries the strict map
 * verifier before its host checks for hotels and VkusVill. Image links and URLs inside code fences
 * or inline code stay in the text. chatMapActionGroup consumes the extracted list and builds
 * numbered items and an optional heading.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.util.blankablePlatformRegex
import java.net.URI

/**
 * Group 1 is a label of up to 160 characters without ']' or line breaks, group 2 an http(s) URL
 * without whitespace or ')', group 3 a run of closing punctuation; an extracted link is replaced
 * as a whole, so that punctuation run is removed with it.
 */
private val markdownLinkRegex =
    Regex("""\[([^\]\r\n]{0,160})]\((https?://[^\s)]+)\)([)\].,;]*)""")
private val bareUrlRegex = Regex("""https?://\S+""")
private val trailingUrlPunctuation = charArrayOf()
private val repeatedHorizontalSpaceRegex = blankablePlatformRegex("")
private val repeatedBlankLineRegex = blankablePlatformRegex("")
private val repeatedLabelSpaceRegex = blankablePlatformRegex("")
private val markdownLabelDecorationRegex = Regex("")
private val mapLabelActionPrefixRegex = Regex("")
private val mapLabelProviderSuffixRegex = Regex("")
/**
 * The key must start the query or follow '&', so a parameter such as "x_origin=" does not mark a
 * route.
 */
private val routeQueryKeyRegex =
    Regex("""(?:^|&)(?:destination|origin|travelmode|dir_action|rtext|rtt)=""", RegexOption.IGNORE_CASE)

// Keep this hint list aligned with the host checks in toActionLink and toVerifiedMapAction. Adding another
// action-link provider requires updating both places so the cheap gate cannot skip a newly supported URL.
private val supportedActionLinkHostHints = arrayOf(
    "search.hotellook.com",
    "hotels-api.aviasales.ru",
    "ostrovok.ru",
    "tp.media",
    "vkusvill.ru",
    "google.com/maps",
    "maps.google.com",
    "",
    "",
    "yandex.ru/maps",
    "yandex.com/maps",
    "maps.yandex.ru",
    "",
    "",
)

/**
 * Returns null when no link is a map action. A single map link gets no heading; with three map
 * links of which one is a route, the heading is "Маршрут и места". Positions are 1-based and count
 * is the total number of map links.
 */
internal fun chatMapActionGroup(links: List<ChatActionLink>): ChatMapActionGroupPresentation? {
    val mapLinks = links.filter { it.isMapAction }
    if (mapLinks.isEmpty()) return null
    val routeCount = mapLinks.count { it.kind == ChatActionLinkKind.MapRoute }
    val title = when {
        mapLinks.size == 1 -> null
        routeCount == mapLinks.size -> "${mapLinks.size} ${russianCountWord(mapLinks.size, "", "", "")}"
        routeCount > 0 -> "Маршрут и места"
        else -> "${mapLinks.size} ${russianCountWord(mapLinks.size, "", "", "")} на карте"
    }
    val items = mapLinks.mapIndexed { index, link ->
        val itemNumber = index + 1
        val fallbackLabel = when (link.kind) {
            ChatActionLinkKind.MapRoute -> ""
            ChatActionLinkKind.MapPlace -> "Место на карте"
            else -> ""
        }
        // A link without a provider yields an empty provider name in the action text rather than
        // failing.
        val providerName = link.mapProvider?.openInName ?: ""
        val actionText = when (link.kind) {
            ChatActionLinkKind.MapRoute -> "Построить в $providerName"
            else -> "Открыть в $providerName"
        }
        ChatMapActionItemPresentation(
            link = link,
            title = link.label ?: fallbackLabel,
            subtitle = actionText,
            position = itemNumber,
            count = mapLinks.size,
        )
    }
    return ChatMapActionGroupPresentation(
        heading = title,
        items = items,
    )
}

/**
 * Runs two passes: markdown links first, then bare URLs in the text left by the first pass, so a
 * URL already removed with its label cannot be extracted twice. When nothing is removed, the
 * original markdown is returned untouched, without gap cleanup. distinctBy keeps the first link
 * for each URL in encounter order.
 */
internal fun extractChatActionLinks(markdown: String): ChatActionLinkExtraction {
    if (!markdown.hasSupportedActionLinkHostHint()) return ChatActionLinkExtraction(markdown, emptyList())
    val actionLinks = mutableListOf<ChatActionLink>()
    var changed = false

    var sanitized = markdownLinkRegex.replace(markdown) { match ->
        if (match.range.first > 0 && markdown[match.range.first - 1] == '!') return@replace match.value
        if (markdown.isInsideMarkdownCode(match.range.first)) return@replace match.value
        val action = match.groupValues.getOrNull(2)?.toActionLink(markdownLabel = match.groupValues.getOrNull(1))
        if (action != null) {
            actionLinks += action
            changed = true
            ""
        } else {
            match.value
        }
    }

    // Inside the lambda, sanitized still holds the first-pass result, because the assignment
    // happens only after replace finishes, so match indices line up with the string being checked.
    sanitized = bareUrlRegex.replace(sanitized) { match ->
        if (sanitized.isMarkdownLinkDestination(match.range.first)) return@replace match.value
        if (sanitized.isInsideMarkdownCode(match.range.first)) return@replace match.value
        match.value.toActionLink()?.let { action ->
            actionLinks += action
            changed = true
            ""
        } ?: match.value
    }

    val finalText = if (changed) sanitized.cleanupLinkGaps() else markdown
    return ChatActionLinkExtraction(finalText, actionLinks.distinctBy { it.url })
}

/**
 * A substring test that may accept unsupported text, which later checks reject; a supported host
 * missing from the hint list would make extraction skip the URL entirely.
 */
private fun String.hasSupportedActionLinkHostHint(): Boolean {
    if ("http://" !in this && "https://" !in this) return false
    return supportedActionLinkHostHints.any { host -> contains(host, ignoreCase = true) }
}

/**
 * The returned URL is the trimmed form. A URI parse failure falls back to an empty host, which no
 * branch accepts. The VkusVill branch looks for share_basket anywhere in the URL, including its
 * query.
 */
private fun String.toActionLink(markdownLabel: String? = null): ChatActionLink? {
    // Trailing sentence punctuation usually belongs to prose around the URL, not the destination.
    val trimmed = trim().trimEnd(*trailingUrlPunctuation)
    trimmed.toVerifiedMapAction(markdownLabel)?.let { return it }
    val host = runCatching { URI(trimmed).host.orEmpty().lowercase().removePrefix("") }.getOrDefault("")
    val kind = when {
        host == "search.hotellook.com" ||
            host == "hotels-api.aviasales.ru" ||
            host.isDomainOrSubdomainOf("ostrovok.ru") ||
            // tp.media links; aviasales.ru itself is not allowed here.
            host.isDomainOrSubdomainOf("tp.media")
        -> ChatActionLinkKind.Hotels
        (host == "vkusvill.ru" || host.endsWith(".vkusvill.ru")) &&
            // Don't whitelist by host alone: only shared basket links pass.
            trimmed.contains("share_basket", ignoreCase = true) -> ChatActionLinkKind.VkusVill
        else -> return null
    }
    return ChatActionLink(kind = kind, url = trimmed)
}

// Only known map-provider HTTPS URLs pass. Other schemes, opaque URIs, userinfo, non-default ports,
// hosts ending with a dot and unknown hosts or paths are rejected.
private fun String.toVerifiedMapAction(markdownLabel: String?): ChatActionLink? {
    // Whitespace, control characters and backslashes are rejected before parsing, and the length
    // must be 1 to 2048 characters.
    if (length !in 1..2048 || any { it.isWhitespace() || it.isISOControl() || it == '\\' }) return null
    val uri = runCatching { URI(this) }.getOrNull() ?: return null
    if (uri.isOpaque) return null
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    if (uri.rawUserInfo != null) return null
    // -1 means no port was written in the URL.
    if (uri.port != -1 && uri.port != 443) return null
    val host = uri.host?.lowercase() ?: return null
    if (host.endsWith('.')) return null
    // Raw forms keep percent-encoding, so the path and query checks below match the encoded text.
    val path = uri.rawPath.orEmpty()
    val query = uri.rawQuery.orEmpty()
    val provider = when {
        host in setOf("google.com", "") && isGoogleMapsPath(path) -> ChatMapProvider.GoogleMaps
        host == "maps.google.com" && isGoogleMapsHostPath(path) -> ChatMapProvider.GoogleMaps
        host == "" && hasShortLinkToken(path) -> ChatMapProvider.GoogleMaps
        host == "" && path.startsWith("/maps/") && hasShortLinkToken(path.removePrefix("/maps")) -> ChatMapProvider.GoogleMaps
        host in setOf("", "", "", "") && isYandexMapsPath(path) -> ChatMapProvider.YandexMaps
        host == "maps.yandex.ru" && path.isNotBlank() -> ChatMapProvider.YandexMaps
        host in setOf("", "", "", "", "") && hasMapPath(path) -> ChatMapProvider.TwoGis
        host == "" && hasShortLinkToken(path) -> ChatMapProvider.TwoGis
        else -> return null
    }
    // Route checks run first, so a path containing both "/dir" and "/place/" is a route. "/dir" is
    // a plain substring test, so any path containing it counts. A query like "destination=x" also
    // makes a route.
    val kind = when {
        path.contains("/dir", ignoreCase = true) ||
            path.contains("/routes", ignoreCase = true) ||
            path.contains("/routeSearch/", ignoreCase = true) ||
            routeQueryKeyRegex.containsMatchIn(query) -> ChatActionLinkKind.MapRoute
        path.contains("/place/", ignoreCase = true) ||
            path.contains("/search/", ignoreCase = true) ||
            path.contains("/org/", ignoreCase = true) ||
            path.contains("", ignoreCase = true) ||
            path.contains("/firm/", ignoreCase = true) -> ChatActionLinkKind.MapPlace
        else -> ChatActionLinkKind.Map
    }
    return ChatActionLink(
        kind = kind,
        url = this,
        label = markdownLabel.toSafeMapLabel(),
        mapProvider = provider,
    )
}

/**
 * Returns null for a missing label, one over 160 characters or one with control characters.
 * Otherwise it strips decoration, collapses spaces, removes the action prefix and provider suffix,
 * and caps the result at 72 characters. A blank or URL-looking result also gives null, and
 * chatMapActionGroup then uses its fallback title.
 */
private fun String?.toSafeMapLabel(): String? {
    if (this == null || length > 160 || any { it.isISOControl() }) return null
    val cleaned = replace(markdownLabelDecorationRegex, "")
        .replace(repeatedLabelSpaceRegex, " ")
        .trim()
        .replace(mapLabelActionPrefixRegex, "")
        .replace(mapLabelProviderSuffixRegex, "")
        .trim(*charArrayOf())
        .take(72)
        .trim()
    if (cleaned.isBlank() || cleaned.startsWith("http://", ignoreCase = true) || cleaned.startsWith("https://", ignoreCase = true)) return null
    return cleaned
}

/**
 * The 11..14 check comes first, so 11 gives many, not one. 21 gives one, 22 gives few and 25 gives
 * many.
 */
private fun russianCountWord(count: Int, one: String, few: String, many: String): String = when {
    count % 100 in 11..14 -> many
    count % 10 == 1 -> one
    count % 10 in 2..4 -> few
    else -> many
}

private fun isGoogleMapsPath(path: String): Boolean = path == "/maps" || path.startsWith("/maps/")

/**
 * Unlike google.com, this host also accepts an empty or root path.
 */
private fun isGoogleMapsHostPath(path: String): Boolean = path.isEmpty() || path == "/" || isGoogleMapsPath(path)

private fun isYandexMapsPath(path: String): Boolean = path == "/maps" || path.startsWith("/maps/")

private fun hasMapPath(path: String): Boolean = path.isNotBlank() && path != "/"

/**
 * Requires something left in the path after trimming, so a bare host is not treated as a short
 * link.
 */
private fun hasShortLinkToken(path: String): Boolean = path.trim(*charArrayOf()).isNotBlank()

/**
 * Only the 164 characters before the URL are examined, which bounds the cost for long messages.
 */
private fun String.isMarkdownLinkDestination(urlStart: Int): Boolean {
    val prefixStart = (urlStart - 164).coerceAtLeast(0)
    val prefix = substring(prefixStart, urlStart)
    return Regex("").containsMatchIn(prefix)
}

/**
 * An odd number of fence lines before the index means it sits inside a fenced block. Otherwise the
 * current line is scanned up to the index for backtick runs: a run opens a span, a run of equal
 * length closes it, and runs of other lengths are ignored. For "`a` x" at x the span opens and
 * closes, so it returns false; for "``a` b" at b the two-backtick span stays open, so it returns
 * true.
 */
private fun String.isInsideMarkdownCode(index: Int): Boolean {
    val safeIndex = index.coerceIn(0, length)
    val rangePrefix = substring(0, safeIndex)
    val fenceCount = rangePrefix.lineSequence().count { line ->
        val trimmed = line.trimStart()
        trimmed.startsWith("```") || trimmed.startsWith("~~~")
    }
    if (fenceCount % 2 == 1) return true

    // With no newline in the prefix, lastIndexOf returns -1 and the scan starts at 0.
    var i = rangePrefix.lastIndexOf('\n') + 1
    var openFenceLength = 0
    while (i < safeIndex) {
        if (this[i] != '`') {
            i++
            continue
        }
        var end = i
        while (end < safeIndex && this[end] == '`') end++
        val length = end - i
        openFenceLength = when {
            openFenceLength == 0 -> length
            openFenceLength == length -> 0
            else -> openFenceLength
        }
        i = end
    }
    return openFenceLength > 0
}

private fun String.isDomainOrSubdomainOf(domain: String): Boolean =
    this == domain || endsWith(".$domain")

/**
 * Removing links can leave doubled spaces, trailing spaces and stacked blank lines, which this
 * tidies up.
 */
private fun String.cleanupLinkGaps(): String {
    // Preserve line breaks: only collapse horizontal repeats within each line, then squeeze blank lines.
    val lines = lines().map { line -> line.replace(repeatedHorizontalSpaceRegex, " ").trimEnd() }
    return lines.joinToString("\n").replace(repeatedBlankLineRegex, "\n\n").trim()
}
