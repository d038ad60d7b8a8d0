/*
 * Turns a fetched HTML page into a NewsArticle, or null when the page doesn't look like a readable
 * article. Title, byline, date and source come from meta tags first, then from page elements, and
 * then from the caller's fallbacks or the URL host. Noise elements are then removed from the
 * document, which changes it in place. The container with the best paragraph score becomes the
 * root, or the body if none scores. Paragraphs are taken from that root with the same filter the
 * scoring uses, so scoring and extraction agree on what counts as article text.
 */
package com.fentatro.app.data.news

import java.net.URI
import java.util.Collections
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Raw text is cut to this length before any regex or character mapping, so very large nodes never
 * get fully scanned.
 */
private const val MAX_ARTICLE_RAW_TEXT_LENGTH = 8_192
private const val MIN_ARTICLE_TITLE_LENGTH = 3
private const val MIN_ARTICLE_PARAGRAPH_LENGTH = 36
private const val MAX_ARTICLE_PARAGRAPH_LENGTH = 2_400
private const val MAX_ARTICLE_PARAGRAPHS = 60
private const val MIN_ARTICLE_TEXT_LENGTH = 180
private const val MAX_ARTICLE_TEXT_LENGTH = 32_000
private const val MAX_ARTICLE_TITLE_LENGTH = 240
private const val MAX_ARTICLE_METADATA_LENGTH = 240
private const val MAX_ARTICLE_SOURCE_LENGTH = 120
private const val MAX_ARTICLE_DATE_LENGTH = 96
/**
 * A paragraph is rejected when more than this share of its characters sit inside links.
 */
private const val MAX_ARTICLE_LINK_DENSITY = 0.45

private val ARTICLE_WHITESPACE_REGEX = Regex("""\s+""")
private val ARTICLE_BIDI_CONTROL_REGEX = Regex("""[\u061C\u200E\u200F\u202A-\u202E\u2066-\u2069]""")
/**
 * The separator must have whitespace on both sides, so hyphenated words and "A|B" are not split.
 */
private val ARTICLE_TITLE_SEPARATOR_REGEX = Regex("""\s(?:[|–—])\s""")
/**
 * This pattern is anchored at the start, so it drops only paragraphs that begin with one of these
 * phrases.
 */
private val ARTICLE_BOILERPLATE_REGEX = Regex(
    pattern = """^(?:читайте также|подписывайтесь|подпишитесь|войдите|авторизуйтесь|реклама|advertisement|read more|sign in|subscribe|all rights reserved|cookie\b)""",
    option = RegexOption.IGNORE_CASE,
)

private const val ARTICLE_ROOT_SELECTOR =
    "article, [itemprop=articleBody], main, .article-body, .article__body, .story-body, .story__body, .entry-content, .post-content, [data-testid=article-body]"
private const val ARTICLE_PARAGRAPH_SELECTOR =
    "p, .article__text, [data-component=text-block], [data-testid=paragraph]"
private const val ARTICLE_NOISE_SELECTOR =
    "script, style, noscript, template, svg, canvas, form, nav, header, footer, aside, [aria-hidden=true], .advertisement, .advert, .ads, .ad, [class*=cookie], [class*=subscribe], [class*=newsletter], [data-ad]"

/** Extracts the dominant readable article from a complete HTML document. */
fun parseNewsArticleHtml(
    html: String,
    finalUrl: String,
    fallbackTitle: String? = null,
    fallbackSource: String? = null,
): NewsArticle? =
    parseNewsArticleDocument(Jsoup.parse(html, finalUrl), finalUrl, fallbackTitle, fallbackSource)

/** Extracts the dominant readable article from an already parsed document. */
fun parseNewsArticleDocument(
    document: Document,
    finalUrl: String,
    fallbackTitle: String? = null,
    fallbackSource: String? = null,
): NewsArticle? {
    // The first non-blank candidate wins: social meta tags, then a headline element, then the
    // caller's fallback, then the page <title> with its site suffix removed. If none is found, the
    // whole parse fails.
    val title = firstMetaContent(
        document,
        "meta[property=og:title]",
        "meta[name=twitter:title]",
        "meta[name=title]",
    ) ?: firstElementText(document, "h1", "[itemprop=headline]")
        ?: cleanArticleText(fallbackTitle, MAX_ARTICLE_TITLE_LENGTH)
        ?: cleanDocumentTitle(document.title())
        ?: return null

    val byline = firstMetaContent(
        document,
        "meta[name=author]",
        "meta[property=article:author]",
        "meta[name=byl]",
    ) ?: firstElementText(
        document,
        "[rel=author]",
        "[itemprop=author] [itemprop=name]",
        "[itemprop=author]",
        ".byline",
        "[class*=byline]",
    )
    val publishedAt = firstMetaContent(
        document,
        "meta[property=article:published_time]",
        "meta[name=pubdate]",
        "meta[name=date]",
        "meta[itemprop=datePublished]",
    ) ?: document.selectFirst("time[datetime]")
        ?.attr("datetime")
        ?.let { cleanArticleText(it, MAX_ARTICLE_DATE_LENGTH) }
    // Source never stays empty. A URL with no parsable host and no other candidate makes the parse
    // return null.
    val source = firstMetaContent(
        document,
        "meta[property=og:site_name]",
        "meta[name=application-name]",
        "meta[name=publisher]",
    ) ?: cleanArticleText(fallbackSource, MAX_ARTICLE_SOURCE_LENGTH)
        ?: articleHost(finalUrl)
        ?: return null

    // This runs after the metadata reads, so a headline or byline inside a header or aside was
    // already captured before those nodes are deleted.
    document.select(ARTICLE_NOISE_SELECTOR).remove()
    val root = articleRoot(document) ?: document.body()
    val paragraphs = extractArticleParagraphs(root, title)
    // At least two paragraphs and 180 characters in total are required. This rejects teaser pages
    // and pages that only show a paywall.
    if (paragraphs.size < 2 || paragraphs.sumOf { it.length } < MIN_ARTICLE_TEXT_LENGTH) return null

    return NewsArticle(
        url = finalUrl,
        title = title,
        byline = byline,
        publishedAt = publishedAt,
        paragraphs = Collections.unmodifiableList(paragraphs),
        source = source,
    )
}

private fun articleRoot(document: Document): Element? =
    document.select(ARTICLE_ROOT_SELECTOR).asSequence()
        .map { candidate -> candidate to articleCandidateScore(candidate) }
        .filter { (_, score) -> score > 0 }
        .maxByOrNull { (_, score) -> score }
        ?.first

/**
 * Example: five accepted paragraphs of 100 characters, and 50 characters of link text anywhere in
 * the candidate, give 500 + 5*80 - 50 = 850. Link length is capped at the text length, so any
 * candidate with a paragraph scores above zero.
 */
private fun articleCandidateScore(candidate: Element): Int {
    val paragraphs = candidate.select(ARTICLE_PARAGRAPH_SELECTOR).asSequence()
        .mapNotNull { paragraph ->
            acceptedParagraphText(paragraph, title = null)
        }
        .take(MAX_ARTICLE_PARAGRAPHS)
        .toList()
    if (paragraphs.isEmpty()) return 0

    val textLength = paragraphs.sumOf { it.length }.coerceAtMost(MAX_ARTICLE_TEXT_LENGTH)
    // Only the first 20 paragraphs add structure points. A long list of short items cannot
    // outscore real prose this way.
    val structureScore = paragraphs.size.coerceAtMost(20) * 80
    val linkLength = candidate.select("a").sumOf { it.text().length }.coerceAtMost(textLength)
    return textLength + structureScore - linkLength
}

/**
 * Duplicates are found by comparing lowercase text, and skipped duplicates don't count toward the
 * length. The first paragraph that would push the total past the limit ends the loop, and no
 * later, shorter paragraphs are added.
 */
private fun extractArticleParagraphs(root: Element, title: String): List<String> {
    val unique = linkedSetOf<String>()
    val paragraphs = ArrayList<String>()
    var length = 0
    for (element in root.select(ARTICLE_PARAGRAPH_SELECTOR)) {
        val text = acceptedParagraphText(element, title) ?: continue
        val signature = text.lowercase()
        if (!unique.add(signature)) continue
        if (length + text.length > MAX_ARTICLE_TEXT_LENGTH) break
        paragraphs += text
        length += text.length
        if (paragraphs.size >= MAX_ARTICLE_PARAGRAPHS) break
    }
    return paragraphs
}

private fun acceptedParagraphText(
    element: Element,
    title: String?,
): String? {
    // Scoring passes a null title, so a paragraph that repeats the headline still counts toward a
    // candidate's score.
    val text = cleanArticleText(element.text(), MAX_ARTICLE_PARAGRAPH_LENGTH) ?: return null
    if (text.length < MIN_ARTICLE_PARAGRAPH_LENGTH || text.equals(title, ignoreCase = true)) return null
    if (ARTICLE_BOILERPLATE_REGEX.containsMatchIn(text)) return null

    val linkLength = element.select("a").sumOf { it.text().length }
    // Example: a 100-character paragraph with 50 characters of link text has a density of 0.5, so
    // it is dropped. A paragraph with no links always passes this check.
    if (linkLength > 0 && linkLength.toDouble() / text.length > MAX_ARTICLE_LINK_DENSITY) return null
    return text
}

/**
 * Each selector uses only its first match. If that match's content is blank, the next selector is
 * tried.
 */
private fun firstMetaContent(document: Document, vararg selectors: String): String? =
    selectors.asSequence()
        .mapNotNull { selector -> document.selectFirst(selector)?.attr("content") }
        .mapNotNull { raw -> cleanArticleText(raw, MAX_ARTICLE_METADATA_LENGTH) }
        .firstOrNull()

private fun firstElementText(document: Document, vararg selectors: String): String? =
    selectors.asSequence()
        .mapNotNull { selector -> document.selectFirst(selector)?.text() }
        .mapNotNull { raw -> cleanArticleText(raw, MAX_ARTICLE_METADATA_LENGTH) }
        .firstOrNull()

private fun cleanDocumentTitle(raw: String): String? {
    val cleaned = cleanArticleText(raw, MAX_ARTICLE_TITLE_LENGTH) ?: return null
    // Example: "Big Story | Site Name" becomes "Big Story". A result shorter than three characters
    // is discarded.
    return cleaned.split(ARTICLE_TITLE_SEPARATOR_REGEX, limit = 2)
        .firstOrNull()
        ?.trim()
        ?.takeIf { it.length >= MIN_ARTICLE_TITLE_LENGTH }
}

/** Removes control characters and bidi controls, collapses whitespace and truncates to [maxLength]. */
private fun cleanArticleText(raw: String?, maxLength: Int): String? {
    if (raw == null) return null
    // Control characters other than newline and tab become spaces. The whitespace collapse then
    // turns newlines and tabs into single spaces too, so the result is always one line.
    return raw.take(MAX_ARTICLE_RAW_TEXT_LENGTH)
        .replace(ARTICLE_BIDI_CONTROL_REGEX, "")
        .map { character -> if (character.code < 32 && character !in "\n\t") ' ' else character }
        .joinToString("")
        .replace(ARTICLE_WHITESPACE_REGEX, " ")
        .trim()
        .take(maxLength)
        .takeIf(String::isNotBlank)
}

private fun articleHost(url: String): String? =
    runCatching { URI(url).host?.lowercase()?.trimEnd('.')?.removePrefix("www.") }
        .getOrNull()
        ?.takeIf(String::isNotBlank)
