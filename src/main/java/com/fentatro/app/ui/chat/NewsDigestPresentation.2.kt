/*
 * Decides whether a chat request asks for a news digest and, if so, builds a digest of two to five
 * stories from web sources; it also picks web image lookup subjects, which are suppressed for news
 * digests, and formats the date and count labels for digest rows. Intent detection first
 * normalizes the text, then lets any exclusion phrase veto it before news nouns, digest phrases or
 * event phrases can match. Date labels try epoch digits first and then ISO forms, drop values more
 * than a day in the future, and show the year only when it differs from today's.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.web.extractExplicitPersonOrPlaceWebImageSubject
import com.fentatro.app.data.web.webImageLookupSubjects
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A digest needs at least two distinct stories, or newsDigestPresentationOrNull returns null; five
 * caps the story list.
 */
private const val MIN_NEWS_DIGEST_STORIES = 2
private const val MAX_NEWS_DIGEST_STORIES = 5

private val NEWS_DATE_LOCALE: Locale = Locale.forLanguageTag("ru-RU")
/**
 * Day and full month name in the Russian locale; the other-year formatter adds the four-digit
 * year.
 */
private val NEWS_DATE_CURRENT_YEAR_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM", NEWS_DATE_LOCALE)
private val NEWS_DATE_OTHER_YEAR_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM uuuu", NEWS_DATE_LOCALE)
private val NEWS_WHITESPACE_REGEX = Regex("\\s+")
/**
 * The leading group and the lookahead demand start, end or a non-letter/digit around the word, so
 * "newsletter" does not match.
 */
private val NEWS_NOUN_REGEX = Regex(
    """(?:^|[^\p{L}\p{N}])(?:новость|новости|новостей|новостям|новостями|новостях|news)(?=$|[^\p{L}\p{N}])""",
    RegexOption.IGNORE_CASE
)
/**
 * Phrases use single spaces, which holds because normalizeNewsIntentText collapses whitespace runs
 * to one space before matching.
 */
private val NEWS_DIGEST_REGEX = Regex(
    buildString {
        append("""(?:^|[^\p{L}\p{N}])(?:""")
        append("""(?:дайджест|сводка|сводку) (?:новостей|дня|событий)""")
        append("""|новостн(?:ый|ая|ую) (?:дайджест|сводка|сводку)""")
        append("""|headlines?|breaking news""")
        append(""")(?=$|[^\p{L}\p{N}])""")
    },
    RegexOption.IGNORE_CASE
)
/**
 * Checked before every positive pattern, so a match here vetoes the request even when a news noun
 * is present: "what is news" yields false.
 */
private val NEWS_EXCLUSION_REGEX = Regex(
    "(?:" +
        "что такое (?:новости|новость)" +
        "|как (?:сделать|создать) (?:новостн\\p{L}* )?(?:виджет|сайт|макет)" +
        "|(?:сделай|создай|придумай) (?:новостн\\p{L}* )?(?:виджет|сайт|макет)" +
        "|переведи (?:слово )?news" +
        "|значение слова (?:новости|news)" +
        "|история новостей" +
        "|как отличить (?:фейковые )?новости" +
        "|проверь (?:эту )?новость" +
        "|как новости влияют" +
        // Outlet names that contain the word "news", followed by the end or a non-letter/digit.
        "|(?:риа новости|news corp)(?:$|[^\\p{L}\\p{N}])" +
        "|не (?:показывай|рассказывай|нужны) новости" +
        "|what is news" +
        "|(?:how to )?(?:make|build|create) (?:a )?news (?:widget|website|design)" +
        "|translate (?:the word )?news" +
        "|meaning of news" +
        "|do not show news" +
        "|no news" +
        ")",
    RegexOption.IGNORE_CASE
)
/**
 * Plain substring checks on normalized text, with no word-boundary test.
 */
private val NEWS_EVENT_PHRASES = listOf(
    "главные события дня",
    "последние события",
    "события сегодня",
    "что произошло сегодня",
    "что нового в мире",
    "current events",
    "latest events",
    "what happened today",
    "what's happening today"
)

/**
 * Returns null unless the intent test passes and at least two stories survive;
 * webSourcePresentation may drop a source, and duplicates by URL are removed before the cap, so
 * the list holds up to five distinct URLs.
 */
internal fun newsDigestPresentationOrNull(
    requestText: String?,
    searchQuery: String,
    sources: List<WebSource>
): NewsDigestPresentation? {
    if (!isNewsDigestRequest(requestText, searchQuery)) return null
    // The sequence is lazy, so webSourcePresentation stops being called once five distinct stories
    // are collected.
    val stories = sources.asSequence()
        .mapNotNull(::webSourcePresentation)
        .distinctBy { source -> source.url }
        .take(MAX_NEWS_DIGEST_STORIES)
        .map { source ->
            NewsDigestStory(
                title = source.title,
                url = source.url,
                host = source.host,
                snippet = source.snippet,
                publisher = source.publisher,
                publishedAt = source.publishedAt,
                imageUrl = source.imageUrl,
                imageAlt = source.imageAlt
            )
        }
        .toList()
    if (stories.size < MIN_NEWS_DIGEST_STORIES) return null
    return NewsDigestPresentation(stories = stories)
}

/**
 * Non-blank request text decides alone: a request with no news intent returns false even if the
 * search query mentions news.
 */
internal fun isNewsDigestRequest(requestText: String?, searchQuery: String): Boolean {
    val requestCandidate = requestText?.normalizeNewsIntentText().orEmpty()
    if (requestCandidate.isNotBlank()) {
        return requestCandidate.isExplicitNewsDigestIntent()
    }
    // Without request text, the search query decides.
    val queryCandidate = searchQuery.normalizeNewsIntentText()
    return queryCandidate.isNotBlank() && queryCandidate.isExplicitNewsDigestIntent()
}

/**
 * Chooses the subjects for chat web image lookups.
 *
 * Subjects found from the server query and the sources are returned as they are. Only when there
 * are none may the request text contribute a single explicit person or place subject, and only
 * when request text fallback is allowed.
 */
internal fun chatWebImageLookupSubjects(
    requestText: String?,
    serverQuery: String,
    sources: List<WebSource>,
    allowRequestTextFallback: Boolean = false
): List<String> {
    // News digests never request web images.
    if (isNewsDigestRequest(requestText, serverQuery)) return emptyList()
    // A generic query becomes null and then an empty string, so subjects come only from the
    // sources.
    val rowQuery = serverQuery.takeUnless(::isGenericWebImageServerQuery)
    val rowSubjects = webImageLookupSubjects(rowQuery.orEmpty(), sources)
    val requestFallback = requestText
        .takeIf { allowRequestTextFallback }
        ?.let(::extractExplicitPersonOrPlaceWebImageSubject)
    // Source-derived subjects are returned as they are, not deduplicated or capped here; the cap
    // applies only to the fallback list, which holds at most one subject.
    if (rowSubjects.isNotEmpty()) return rowSubjects
    return listOfNotNull(requestFallback)
        .distinctBy { it.lowercase(Locale.ROOT) }
        .take(MAX_CHAT_WEB_IMAGE_LOOKUP_SUBJECTS)
}

/**
 * Underscores, hyphens and whitespace runs become single spaces, so "Web_Search" and "web-search"
 * both match "web search"; blank input matches the empty entry.
 */
internal fun isGenericWebImageServerQuery(raw: String): Boolean =
    raw.trim()
        .lowercase(Locale.ROOT)
        .replace(GENERIC_WEB_IMAGE_QUERY_SEPARATOR_REGEX, " ")
        .trim() in GENERIC_WEB_IMAGE_SERVER_QUERIES

private val GENERIC_WEB_IMAGE_QUERY_SEPARATOR_REGEX = Regex("[\\s_-]+")

// Server queries too generic to name an image subject.
private val GENERIC_WEB_IMAGE_SERVER_QUERIES = setOf(
    "",
    "search",
    "web search",
    "web search result",
    "web sources",
    "sources",
    "internet search",
    "поиск",
    "поиск в интернете"
)

/**
 * Formats provider timestamps for chat journal rows without hiding valid undated materials.
 *
 * Missing, malformed, blank, too short or too long, control-character-bearing, or values more than
 * a day in the future collapse to null so callers can omit only the date component and retain the
 * publisher/host context.
 */
internal fun newsPublishedDateLabel(
    raw: String?,
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault()
): String? {
    // Values shorter than four or longer than sixty-four characters, or holding any character
    // below a space, return null before parsing.
    val value = raw?.trim()
        ?.takeIf { candidate ->
            candidate.length in 4..MAX_NEWS_DATE_LENGTH &&
                candidate.none { character -> character < ' ' }
        }
        ?: return null
    val publishedDate = parseNewsPublishedDate(value, zoneId) ?: return null
    // runCatching turns a failure for an instant outside the supported date range into null; an
    // overflowing plusDays falls back to today.
    val today = runCatching { now.atZone(zoneId).toLocalDate() }.getOrNull()
        ?: return null
    val earliestAccepted = runCatching { today.plusDays(MAX_NEWS_FUTURE_DATE_DAYS) }
        .getOrDefault(today)
    // Compared as calendar days, so any time tomorrow in the zone is kept and a date two days
    // ahead returns null.
    if (publishedDate.isAfter(earliestAccepted)) return null

    val formatter = if (publishedDate.year == today.year) {
        NEWS_DATE_CURRENT_YEAR_FORMATTER
    } else {
        NEWS_DATE_OTHER_YEAR_FORMATTER
    }
    return runCatching { formatter.format(publishedDate) }.getOrNull()
}

/**
 * Publisher, or the host when there is no publisher, followed by the publication date label.
 */
internal fun newsStorySourceDateLabel(
    story: NewsDigestStory,
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault()
): String = listOfNotNull(
    story.publisher?.trim()?.takeIf(String::isNotBlank) ?: story.host,
    newsPublishedDateLabel(story.publishedAt, now, zoneId)
).joinToString(" · ")

/**
 * Russian grammatical agreement for the material count. Teen values use the plural genitive,
 * whereas other "two, three, four" endings use the short genitive form.
 */
internal fun newsMaterialCountLabel(count: Int): String {
    // Worked values: 21 gives "материал", 23 gives "материала", 112 falls in 11..14 and gives
    // "материалов"; negative counts yield negative remainders and fall to "материалов".
    val tensDigits = count % 100
    val unitDigit = count % 10
    return when {
        tensDigits in 11..14 -> "материалов"
        unitDigit == 1 -> "материал"
        unitDigit in 2..4 -> "материала"
        else -> "материалов"
    }
}

/**
 * Parsers are tried in turn and the first success wins; values with an offset or zone are
 * converted to zoneId, so the calendar day can shift.
 */
private fun parseNewsPublishedDate(raw: String, zoneId: ZoneId): LocalDate? {
    parseNewsEpochInstant(raw)?.let { epochInstant ->
        return runCatching { epochInstant.atZone(zoneId).toLocalDate() }.getOrNull()
    }
    return runCatching { Instant.parse(raw).atZone(zoneId).toLocalDate() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zoneId).toLocalDate() }.getOrNull()
        ?: runCatching { ZonedDateTime.parse(raw).withZoneSameInstant(zoneId).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(raw) }.getOrNull()
}

/**
 * Only all-digit, positive values count; the length picks the unit.
 */
private fun parseNewsEpochInstant(raw: String): Instant? {
    if (raw.any { character -> !character.isDigit() }) return null
    val epochValue = raw.toLongOrNull()?.takeIf { it > 0L } ?: return null
    return runCatching {
        // A 10-digit value is read as seconds and a 13-digit one as milliseconds, while an
        // 11-digit value returns null.
        when (raw.length) {
            // Epoch seconds.
            in 9..10 -> Instant.ofEpochSecond(epochValue)
            // Epoch milliseconds.
            in 12..13 -> Instant.ofEpochMilli(epochValue)
            else -> null
        }
    }.getOrNull()
}

private fun String.isExplicitNewsDigestIntent(): Boolean =
    !NEWS_EXCLUSION_REGEX.containsMatchIn(this) &&
        (NEWS_NOUN_REGEX.containsMatchIn(this) ||
            NEWS_DIGEST_REGEX.containsMatchIn(this) ||
            NEWS_EVENT_PHRASES.any { phrase -> contains(phrase) })

/**
 * Replacing ё with е lets the patterns spell words only with е.
 */
private fun String.normalizeNewsIntentText(): String =
    lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .replace(NEWS_WHITESPACE_REGEX, " ")
        .trim()

private const val MAX_NEWS_FUTURE_DATE_DAYS = 1L
private const val MAX_NEWS_DATE_LENGTH = 64
private const val MAX_CHAT_WEB_IMAGE_LOOKUP_SUBJECTS = 4
