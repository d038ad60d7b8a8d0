/*
 * Refreshes a personalised news feed for the signed-in account and keeps a small in-memory cache
 * of the latest feed per account and interest set. A refresh first tries the internet loader and
 * uses its feed on its own if it has enough stories; otherwise it asks the server digest and
 * merges the two. Both sources are turned into stories through the same steps: URL and HTTPS
 * checks, a generic-page filter and tracking-parameter stripping. Stories are then deduplicated by
 * a canonical URL key and the hero story is carried over. Refreshes run one at a time under a
 * mutex, and the session is checked again after each network call so that one account's results
 * never reach another.
 */
package com.fentatro.app.data.news

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.NewsDigestDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.AuthTokenStore
import com.fentatro.app.data.auth.isMatchingActiveSession
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.api.parseNewsDigestPayload
import com.fentatro.app.data.api.sanitizeWebSource
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URI
import java.util.Collections
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Coordinates feed refreshes through two injectable loader functions: a digest loader that
 * receives the expected session, and an internet loader that receives the interest list and the
 * current time. The internet loader defaults to returning null, so with the default only the
 * digest feeds the result.
 */
@Singleton
class NewsRepository internal constructor(
    private val freshNewsLoader: suspend (AuthSessionSnapshot) -> NewsDigestDto?,
    private val tokenStore: AuthTokenStore,
    private val refreshTimeoutMillis: Long = NEWS_FEED_REFRESH_TIMEOUT_MILLIS,
    private val internetNewsLoader: suspend (List<String>, Long) -> NewsFeedSnapshot? = { _, _ -> null }
) {
    // Wires the digest loader to the API call, tagging the request with the expected session's
    // epoch and parsing the JSON reply. The internet loader is bound to the internet news
    // repository's load function.
    @Inject
    constructor(
        api: ApiService,
        tokenStore: AuthTokenStore,
        internetNewsRepository: InternetNewsRepository
    ) : this(
        freshNewsLoader = { expectedSession ->
            parseFreshNewsDigestResponse(api.freshNews(AuthSessionTag(expectedSession.epoch)))
        },
        tokenStore = tokenStore,
        internetNewsLoader = internetNewsRepository::load
    )

    // Serialises whole refreshes, so two callers never load or write the cache at once.
    private val refreshMutex = Mutex()
    // Guards the cache map. It is needed even for reads, because an access-ordered map reorders
    // its entries on every get.
    private val cacheLock = Any()
    // Access-ordered map (the true flag) that drops its least recently used entry once it holds
    // more than MAX_IN_MEMORY_NEWS_SNAPSHOTS, giving an LRU cache of six feeds.
    private val recentSnapshots = object : LinkedHashMap<NewsCacheKey, NewsFeedSnapshot>(6, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<NewsCacheKey, NewsFeedSnapshot>?): Boolean {
            return size > MAX_IN_MEMORY_NEWS_SNAPSHOTS
        }
    }

    // Refreshes against whatever session is current now. A failure to read the session yields
    // Unavailable, while cancellation is rethrown so the caller's coroutine still stops.
    suspend fun refresh(interests: Collection<String>): NewsFeedResult {
        val currentSession = try {
            tokenStore.currentSession()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return unavailableNewsResult()
        }
        return refresh(interests, currentSession)
    }

    // Runs a refresh bound to expectedSession under the overall refresh timeout. onSnapshot runs
    // while the mutex is still held, just before a successful result is returned, and it is not
    // run on failures.
    internal suspend fun refresh(
        interests: Collection<String>,
        expectedSession: AuthSessionSnapshot,
        onSnapshot: suspend (NewsFeedSnapshot) -> Unit = {}
    ): NewsFeedResult {
        val safeInterests = sanitizeNewsInterestKeys(interests)
        val cacheKey = NewsCacheKey.from(expectedSession, safeInterests)
        // Read before taking the mutex, so the locked re-read can tell whether another refresh
        // stored a feed for this key while this call waited.
        val observedSnapshot = cachedSnapshot(cacheKey)
        return try {
            withTimeout(refreshTimeoutMillis) {
                refreshMutex.withLock {
                    val lockedSnapshot = cachedSnapshot(cacheKey)
                    // Another caller finished a refresh for the same key meanwhile, so its fresh
                    // feed is reused instead of loading again.
                    if (lockedSnapshot != null && lockedSnapshot !== observedSnapshot) {
                        return@withLock NewsFeedResult.Success(lockedSnapshot)
                    }
                    // The token checked below comes from expectedSession, while this live session
                    // is only used to detect an account switch.
                    val currentSession = try {
                        tokenStore.currentSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        return@withLock unavailableNewsResult()
                    }
                    val token = expectedSession.accessToken
                    if (token.isNullOrBlank()) {
                        return@withLock NewsFeedResult.Failure(
                            NewsFeedFailure(
                                kind = NewsFeedFailureKind.NotAuthenticated,
                                message = "Войдите в аккаунт, чтобы обновить новости"
                            )
                        )
                    }
                    if (!isMatchingActiveSession(expectedSession, currentSession)) {
                        return@withLock accountChangedNewsResult()
                    }
                    // Records whether the internet source failed, as opposed to answering with
                    // nothing. This flag later separates Empty from Unavailable.
                    var internetFailed = false
                    // The inner timeout throws TimeoutCancellationException, a
                    // CancellationException. ensureActive rethrows only when the enclosing scope
                    // (the caller or the overall timeout) is cancelled; otherwise the expiry
                    // counts as a source failure and the refresh goes on to the digest.
                    val internetSnapshot = try {
                        withTimeout(INTERNET_NEWS_LOAD_TIMEOUT_MILLIS) {
                            internetNewsLoader(safeInterests, System.currentTimeMillis())
                        }
                    } catch (error: CancellationException) {
                        currentCoroutineContext().ensureActive()
                        internetFailed = true
                        null
                    } catch (error: Exception) {
                        internetFailed = true
                        null
                    }
                    // Re-checked after the network call, because the user may have signed out or
                    // switched accounts during the load. Caching the result then would file it
                    // under a stale session.
                    val afterInternetSession = try {
                        tokenStore.currentSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        return@withLock accountChangedNewsResult()
                    }
                    if (!isMatchingActiveSession(expectedSession, afterInternetSession)) {
                        return@withLock accountChangedNewsResult()
                    }
                    // A publishable internet feed (at least two stories) wins outright and the
                    // digest is never requested.
                    if (internetSnapshot != null && isPublishableNewsFeed(internetSnapshot)) {
                        cacheSnapshot(cacheKey, internetSnapshot)
                        onSnapshot(internetSnapshot)
                        return@withLock NewsFeedResult.Success(internetSnapshot)
                    }
                    var digestFailed = false
                    // Same cancellation handling as the internet load: only a local timeout or
                    // error marks the digest as failed.
                    val digest = try {
                        withTimeout(FRESH_NEWS_LOAD_TIMEOUT_MILLIS) {
                            freshNewsLoader(expectedSession)
                        }
                    } catch (error: CancellationException) {
                        currentCoroutineContext().ensureActive()
                        digestFailed = true
                        null
                    } catch (error: Exception) {
                        digestFailed = true
                        null
                    }
                    val afterRequestSession = try {
                        tokenStore.currentSession()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        return@withLock accountChangedNewsResult()
                    }
                    if (!isMatchingActiveSession(expectedSession, afterRequestSession)) {
                        return@withLock accountChangedNewsResult()
                    }
                    // The time passed here is taken after the digest call, so it can be later than
                    // the internet feed's time.
                    val digestSnapshot = digest?.let {
                        newsFeedSnapshotFromDigest(it, safeInterests, System.currentTimeMillis())
                    }
                    // The internet feed is primary, so its stories and hero come first. Digest
                    // stories with the same canonical URL only fill fields the internet story
                    // lacks. Example: one internet story plus three digest stories gives up to
                    // four stories, which is publishable.
                    val merged = mergeNewsFeedSnapshots(
                        internetSnapshot,
                        digestSnapshot,
                        safeInterests
                    )
                    if (merged != null && isPublishableNewsFeed(merged)) {
                        cacheSnapshot(cacheKey, merged)
                        onSnapshot(merged)
                        return@withLock NewsFeedResult.Success(merged)
                    }
                    // Empty only when both sources answered without an error.
                    val bothAnswered = !digestFailed && !internetFailed
                    return@withLock NewsFeedResult.Failure(
                        NewsFeedFailure(
                            kind = if (bothAnswered) {
                                NewsFeedFailureKind.Empty
                            } else {
                                NewsFeedFailureKind.Unavailable
                            },
                            message = if (bothAnswered) {
                                "Сервис не вернул новостную ленту. Попробуйте обновить ещё раз"
                            } else {
                                "Не удалось обновить новости. Проверьте соединение и попробуйте ещё раз"
                            }
                        )
                    )
                }
            }
        } catch (error: TimeoutCancellationException) {
            // Reached when the overall refresh timeout fires. A cancelled caller is rethrown here;
            // a plain timeout becomes Unavailable.
            currentCoroutineContext().ensureActive()
            unavailableNewsResult()
        }
    }

    // Reads the cached feed for an interest list and session without refreshing, normalising the
    // interests the same way refresh does so that the keys match.
    internal fun cachedSnapshot(
        interests: Collection<String>,
        expectedSession: AuthSessionSnapshot
    ): NewsFeedSnapshot? =
        cachedSnapshot(NewsCacheKey.from(expectedSession, sanitizeNewsInterestKeys(interests)))

    // Reading through get also marks the entry as most recently used.
    private fun cachedSnapshot(key: NewsCacheKey): NewsFeedSnapshot? =
        synchronized(cacheLock) { recentSnapshots[key] }

    // A put may evict the least recently used of the six cached feeds.
    private fun cacheSnapshot(key: NewsCacheKey, snapshot: NewsFeedSnapshot) {
        synchronized(cacheLock) {
            recentSnapshots[key] = snapshot
        }
    }
}

/**
 * The allowed interest keys. Their order fixes the order of sanitised interests, and so of cache
 * keys and loader inputs.
 */
val SUPPORTED_NEWS_INTEREST_KEYS = linkedSetOf(
        "food",
        "travel",
        "work",
        "health",
        "finance",
        "education",
        "family",
        "",
        "politics",
)

/**
 * Cap on how many search or verified sources are read before any filtering.
 */
private const val MAX_FALLBACK_NEWS_SOURCES = 40

private const val MAX_IN_MEMORY_NEWS_SNAPSHOTS = 6

/**
 * A feed needs at least this many stories to be shown or cached.
 */
private const val MIN_PUBLISHABLE_NEWS_STORIES = 2

private const val MAX_NEWS_CATEGORY_LENGTH = 48

private const val MAX_NEWS_CATEGORY_RAW_LENGTH = 256

/**
 * Cap on the stories kept in one feed, both after building and after merging.
 */
private const val MAX_NEWS_FEED_STORIES = 20

private val KNOWN_NEWS_TRACKING_PARAMETERS = setOf(
        "_hsenc",
        "",
        "dclid",
        "fbclid",
        "gclid",
        "",
        "",
        "msclkid",
        "yclid",
)

private val GENERIC_NEWS_PATH_SEGMENTS = setOf(
        "all",
        "archive",
        "archives",
        "category",
        "business",
        "culture",
        "economics",
        "economy",
        "feed",
        "index",
        "latest",
        "lenta",
        "main",
        "news",
        "novosti",
        "politics",
        "",
        "russia",
        "rubric",
        "section",
        "search",
        "stories",
        "sport",
        "sports",
        "tag",
        "tags",
        "topic",
        "topics",
        "technology",
        "world",
)

private val GENERIC_NEWS_QUERY_PARAMETERS = setOf("", "query", "search")

private val GENERIC_NEWS_TITLES = setOf(
        "google news",
        "google новости",
        "главные новости",
        "",
        "последние новости",
)

private val GENERIC_NEWS_TITLE_PREFIXES = setOf(
        "все новости",
        "главные новости",
        "лента новостей",
        "новости сегодня",
        "последние новости",
)

private val NEWS_YEAR_PATH_REGEX = Regex("")

private val NEWS_COMPACT_DATE_PATH_REGEX = Regex("")

private val NEWS_DELIMITED_DATE_PATH_REGEX = Regex("")

private val NEWS_MONTH_PATH_REGEX = Regex("")

private val NEWS_DAY_PATH_REGEX = Regex("")

private val GENERIC_NEWS_FILE_STEMS = GENERIC_NEWS_PATH_SEGMENTS + setOf(
        "default",
        "home",
        "index",
        "latest",
        "latest-news",
        "top",
        "top-news"
)

private val NEWS_WHITESPACE_REGEX = Regex("")

private val NEWS_BIDI_CONTROL_REGEX = Regex("")

/**
 * Envelope keys searched, in this order and at each nesting level, for the digest object inside a
 * fresh-news reply.
 */
private val FRESH_NEWS_PAYLOAD_KEYS = listOf("news_digest", "newsDigest", "digest", "data", "payload", "result")

/**
 * The internet (8 s) and digest (6 s) limits add up to 14 s, just under the 15 s refresh limit, so
 * both loads can time out on their own before the whole refresh does.
 */
private const val FRESH_NEWS_LOAD_TIMEOUT_MILLIS = 6_000L

private const val INTERNET_NEWS_LOAD_TIMEOUT_MILLIS = 8_000L

private const val NEWS_FEED_REFRESH_TIMEOUT_MILLIS = 15_000L

/**
 * Nesting levels searched below the root, giving four levels including the root.
 */
private const val MAX_FRESH_NEWS_ENVELOPE_DEPTH = 3

private const val MAX_NEWS_INTERESTS = 9

/**
 * Trims and lowercases each key and drops duplicates and unsupported keys. The result follows the
 * supported-key order, capped at MAX_NEWS_INTERESTS. Example: " Travel", "food", "food" and
 * "unknown" give food then travel.
 */
internal fun sanitizeNewsInterestKeys(interests: Collection<String>): List<String> {
    val selected = interests.asSequence().map { key -> key.trim().lowercase() }.toSet()
    return SUPPORTED_NEWS_INTEREST_KEYS
            .asSequence()
            .filter(selected::contains)
            .take(MAX_NEWS_INTERESTS)
            .toList()
}

/**
 * Returns null for a non-object reply. Otherwise tries each candidate object, shallowest first,
 * and returns the first one the digest parser accepts.
 */
internal fun parseFreshNewsDigestResponse(
        payload: JsonElement,
        apiBaseUrl: String = "https://news-app.example/",
): NewsDigestDto? = payload
        .takeIf(JsonElement::isJsonObject)
        ?.asJsonObject
        ?.let(::freshNewsPayloadCandidates)
        ?.firstNotNullOfOrNull { candidate -> parseNewsDigestPayload(candidate, apiBaseUrl) }

// Collects the root object and nested envelope objects, level by level, up to a bounded depth.
private fun freshNewsPayloadCandidates(root: JsonObject): List<JsonObject> {
    val candidates = mutableListOf<JsonObject>()
    var currentLevel = listOf(root)
    // Four passes: each adds the current level, then moves one level down through the envelope
    // keys. Example: for data then digest nested in the root, the candidates are the root, the
    // data object and the digest object.
    repeat(MAX_FRESH_NEWS_ENVELOPE_DEPTH + 1) { depth ->
        candidates += currentLevel
        if (depth < MAX_FRESH_NEWS_ENVELOPE_DEPTH) {
            currentLevel = currentLevel.flatMap { level ->
                FRESH_NEWS_PAYLOAD_KEYS.mapNotNull { key ->
                    level[key]?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                }
            }
        }
    }
    return candidates
}

/**
 * Builds a digest feed and keeps each item's original position so the digest's hero index can
 * still find its story after items are dropped.
 */
internal fun newsFeedSnapshotFromDigest(
        digest: NewsDigestDto,
        interests: List<String>,
        receivedAtMillis: Long,
        apiBaseUrl: String = "https://news-app.example/",
        verifiedSources: List<WebSource> = emptyList(),
): NewsFeedSnapshot? {
    // Verified sources must sanitise and use HTTPS, and are indexed by canonical URL. When two
    // share a key, associateBy keeps the later one.
    val verifiedSourceMap = verifiedSources
            .take(MAX_FALLBACK_NEWS_SOURCES)
            .mapNotNull { source -> sanitizeWebSource(source, apiBaseUrl) }
            .filter { source -> source.url.toHttpUrlOrNull()?.isHttps == true }
            .associateBy { source -> canonicalNewsStoryKey(source.url) }

    // Each digest item is sanitised as a web source and dropped unless its URL is HTTPS.
    val stories = digest.items
            .mapIndexedNotNull { index, item ->
                val structuredSource = sanitizeWebSource(
                        WebSource(
                                title = item.title,
                                url = item.url,
                                snippet = item.summary,
                                publisher = item.source,
                                publishedAt = item.publishedAt,
                                imageUrl = item.imageUrl,
                        ),
                        apiBaseUrl,
                )

                structuredSource
                        ?.takeIf { source -> source.url.toHttpUrlOrNull()?.isHttps == true }
                        ?.let { source ->
                            val verifiedSource = verifiedSourceMap[canonicalNewsStoryKey(source.url)]
                            // A verified source with the same canonical URL supplies the title and
                            // URL. The digest's snippet is preferred, while the other fields fall
                            // back to the digest only where the verified source lacks them. The
                            // category always comes from the digest item.
                            val resolvedStory = verifiedSource
                                    ?.let { verified ->
                                        toNewsFeedStory(
                                                verified.copy(
                                                        snippet = source.snippet ?: verified.snippet,
                                                        publisher = verified.publisher ?: source.publisher,
                                                        publishedAt = verified.publishedAt ?: source.publishedAt,
                                                        imageUrl = verified.imageUrl ?: source.imageUrl,
                                                        imageAlt = verified.imageAlt ?: source.imageAlt,
                                                ),
                                                sanitizeNewsFeedCategory(item.category),
                                        )
                                    }
                                    ?: toNewsFeedStory(source, sanitizeNewsFeedCategory(item.category))
                            // Generic listing pages and aggregator links are dropped after
                            // resolution, so a verified title or URL is what gets judged.
                            resolvedStory
                                    .takeIf { story -> isLikelyConcreteNewsStory(story.title, story.url) }
                                    ?.let { story -> IndexedValue(index, story) }
                        }
            }

    return buildNewsFeedSnapshot(
            indexedStories = stories,
            requestedHeroIndex = digest.heroIndex,
            requestedHeroKind = when {
                // DAILY only when the digest names a hero explicitly. buildNewsFeedSnapshot still
                // downgrades it to LATEST if that story does not survive.
                digest.hasExplicitHero -> NewsFeedHeroKind.DAILY
                else -> NewsFeedHeroKind.LATEST
            },
            provenance = NewsFeedProvenance.STRUCTURED_DIGEST,
            interests = interests,
            receivedAtMillis = receivedAtMillis,
    )
}

/**
 * Builds a feed from plain search sources with no categories. The first surviving original
 * position is asked for as hero, so when source zero is filtered out the hero falls back to the
 * first kept story as LATEST.
 */
internal fun newsFeedSnapshotFromSources(
        sources: List<WebSource>,
        interests: List<String>,
        receivedAtMillis: Long,
        apiBaseUrl: String = "https://news-app.example/",
): NewsFeedSnapshot? = buildNewsFeedSnapshot(
        indexedStories = sources
                .take(MAX_FALLBACK_NEWS_SOURCES)
                .mapIndexedNotNull { index, source ->
                    sanitizeWebSource(source, apiBaseUrl)
                            ?.takeIf { sanitized -> sanitized.url.toHttpUrlOrNull()?.isHttps == true }
                            ?.takeIf { sanitized -> isLikelyConcreteNewsStory(sanitized.title, sanitized.url) }
                            ?.let { sanitized -> IndexedValue(index, toNewsFeedStory(sanitized, category = null)) }
                },
        requestedHeroIndex = 0,
        requestedHeroKind = NewsFeedHeroKind.LATEST,
        provenance = NewsFeedProvenance.SEARCH_FALLBACK,
        interests = interests,
        receivedAtMillis = receivedAtMillis,
)

/**
 * Returns null when there are no stories. The hero is looked up by original index before
 * deduplication, then found again by canonical URL in the final list.
 */
private fun buildNewsFeedSnapshot(
        indexedStories: List<IndexedValue<NewsFeedStory>>,
        requestedHeroIndex: Int,
        requestedHeroKind: NewsFeedHeroKind,
        provenance: NewsFeedProvenance,
        interests: List<String>,
        receivedAtMillis: Long,
): NewsFeedSnapshot? {
    if (indexedStories.isEmpty()) return null
    // Example: kept indices 0, 2 and 3 with hero index 2 select the story from position 2. If
    // index 1 was asked for but filtered out, no key is found and the hero becomes story 0 with
    // kind LATEST.
    val requestedHeroKey = indexedStories
            .firstOrNull { story -> story.index == requestedHeroIndex }
            ?.value
            ?.url
            ?.let(::canonicalNewsStoryKey)
    // Deduplication keeps the first story per canonical URL, and the cap applies after it. A hero
    // beyond the first twenty unique stories falls back to index 0.
    val uniqueStories = indexedStories
            .map { (_, story) -> story.copy(url = stripKnownNewsTrackingParameters(story.url)) }
            .distinctBy { story -> canonicalNewsStoryKey(story.url) }
            .take(MAX_NEWS_FEED_STORIES)
    if (uniqueStories.isEmpty()) return null
    val matchedHeroIndex = requestedHeroKey?.let { heroKey ->
        uniqueStories.indexOfFirst { story -> canonicalNewsStoryKey(story.url) == heroKey }
                .takeIf { index -> index >= 0 }
    }
    return NewsFeedSnapshot(
            stories = Collections.unmodifiableList(uniqueStories),
            heroIndex = matchedHeroIndex ?: 0,
            requestedInterests = Collections.unmodifiableList(interests.toList()),
            receivedAtMillis = receivedAtMillis,
            heroKind = when {
                matchedHeroIndex == null -> NewsFeedHeroKind.LATEST
                else -> requestedHeroKind
            },
            provenance = provenance,
    )
}

/**
 * Merges two feeds by canonical URL. Returns null when both are null or when no stories remain.
 */
internal fun mergeNewsFeedSnapshots(
        primary: NewsFeedSnapshot?,
        fallback: NewsFeedSnapshot?,
        interests: List<String>,
): NewsFeedSnapshot? {
    // The merged feed copies this snapshot, so heroKind and provenance come from the primary feed
    // when there is one and are not recomputed.
    val hero = primary ?: fallback ?: return null
    // The hero URL of the primary feed wins. The fallback's hero is used only when primary is null
    // or its hero index is out of range.
    val requestedHeroKey = primary
            ?.let { snapshot -> snapshot.stories.getOrNull(snapshot.heroIndex)?.url }
            ?.let(::canonicalNewsStoryKey)
            ?: fallback
                    ?.let { snapshot -> snapshot.stories.getOrNull(snapshot.heroIndex)?.url }
                    ?.let(::canonicalNewsStoryKey)
    // The map keeps insertion order, so primary stories stay first. A later duplicate key replaces
    // the value but keeps the first position.
    val structuredByKey = primary.orEmptyStories().associateBy { story -> canonicalNewsStoryKey(story.url) }
    // Fallback stories with a known key only fill null or blank fields of the primary story. New
    // keys are appended. Example: primary A, B and fallback B2, C give A, B (filled from B2), C.
    val mergedStories = fallback
            .orEmptyStories()
            .fold(structuredByKey.toMutableMap()) { stories, story ->
                val key = canonicalNewsStoryKey(story.url)
                stories[key] = stories[key]
                        ?.let { structuredStory ->
                            structuredStory.copy(
                                    summary = structuredStory.summary ?: story.summary,
                                    imageUrl = structuredStory.imageUrl ?: story.imageUrl,
                                    source = structuredStory.source.ifBlank(story::source),
                                    publishedAt = structuredStory.publishedAt ?: story.publishedAt,
                                    category = structuredStory.category ?: story.category,
                            )
                        }
                        ?: story
                stories
            }
            .values
            .take(MAX_NEWS_FEED_STORIES)

    if (mergedStories.isEmpty()) return null
    val heroIndex = requestedHeroKey?.let { heroKey ->
        mergedStories.indexOfFirst { story -> canonicalNewsStoryKey(story.url) == heroKey }
                .takeIf { index -> index >= 0 }
    } ?: 0
    // The received time is the later of the two feeds. Long.MIN_VALUE stands in for a missing side
    // so that maxOf picks the one that is present.
    return hero.copy(
            stories = Collections.unmodifiableList(mergedStories),
            heroIndex = heroIndex,
            requestedInterests = Collections.unmodifiableList(interests.toList()),
            receivedAtMillis = maxOf(
                    primary?.receivedAtMillis ?: Long.MIN_VALUE,
                    fallback?.receivedAtMillis ?: Long.MIN_VALUE,
            ),
    )
}

private fun NewsFeedSnapshot?.orEmptyStories(): List<NewsFeedStory> = this?.stories ?: emptyList()

/**
 * A story is concrete only if its title is not a generic listing title and its URL looks like a
 * single article.
 */
internal fun isLikelyConcreteNewsStory(title: String, url: String): Boolean = !isGenericNewsResultTitle(title) &&
        isLikelyDirectNewsArticleUrl(url)

/**
 * Rejects non-HTTPS or unparseable URLs, aggregator hosts, an empty path, a generic last segment,
 * pure date-archive paths, search-style query names and generic file stems. Example: a path of
 * news with a trailing slash yields one non-blank segment, news, which is generic, so the URL is
 * rejected.
 */
internal fun isLikelyDirectNewsArticleUrl(url: String): Boolean {
    val parsed = url.toHttpUrlOrNull() ?: return false
    if (!parsed.isHttps) return false

    val normalizedHost = parsed.host.lowercase().trimEnd(*charArrayOf())
    if (isNewsAggregatorHost(normalizedHost)) return false

    val segments = parsed
            .pathSegments
            .map(String::trim)
            .filter(String::isNotBlank)
    // OkHttp reports a trailing slash as an empty last segment. Blank segments are filtered out
    // first so the real last segment is the one judged.
    if (segments.isEmpty()) return false

    val normalizedSegments = segments.map(String::lowercase)
    if (normalizedSegments.last() in GENERIC_NEWS_PATH_SEGMENTS) return false
    if (isPureNewsArchiveDatePath(normalizedSegments)) return false

    if (parsed.queryParameterNames.any { name -> name.lowercase() in GENERIC_NEWS_QUERY_PARAMETERS }) return false

    val fileName = normalizedSegments.last()
    // The extension is cut off so that, for example, index.html is judged as index and rejected.
    val fileStem = fileName.substringBeforeLast('.', missingDelimiterValue = fileName)
    return fileStem !in GENERIC_NEWS_FILE_STEMS
}

/**
 * True when the last segment alone matches a year or date pattern, or when the last three segments
 * match year, month and day in that order.
 */
private fun isPureNewsArchiveDatePath(segments: List<String>): Boolean {
    val tail = segments.last()
    if (NEWS_YEAR_PATH_REGEX.matches(tail) ||
            NEWS_COMPACT_DATE_PATH_REGEX.matches(tail) ||
            NEWS_DELIMITED_DATE_PATH_REGEX.matches(tail)
    ) {
        return true
    }

    return segments.size >= 3 &&
            NEWS_YEAR_PATH_REGEX.matches(segments[segments.lastIndex - 2]) &&
            NEWS_MONTH_PATH_REGEX.matches(segments[segments.lastIndex - 1]) &&
            NEWS_DAY_PATH_REGEX.matches(tail)
}

/**
 * Lowercases the title and collapses whitespace, then rejects exact generic titles and titles that
 * start with a generic prefix.
 */
private fun isGenericNewsResultTitle(title: String): Boolean {
    val normalizedTitle = title
            .lowercase()
            .replace(NEWS_WHITESPACE_REGEX, " ")
            .trim(*charArrayOf())

    return normalizedTitle in GENERIC_NEWS_TITLES ||
            GENERIC_NEWS_TITLE_PREFIXES.any { prefix -> normalizedTitle.startsWith(prefix) }
}

/**
 * Matches the listed aggregator domains and their subdomains. The host must already be lowercase.
 */
private fun isNewsAggregatorHost(host: String): Boolean = host == "news.google.com" ||
        host.startsWith("news.google.") ||
        host.startsWith("news.yandex.") ||
        host == "news.mail.ru" ||
        host.endsWith(".news.mail.ru") ||
        host == "news.rambler.ru" ||
        host.endsWith(".news.rambler.ru") ||
        host == "dzen.ru" ||
        host.endsWith(".dzen.ru")

/**
 * Only the story count decides: fewer than MIN_PUBLISHABLE_NEWS_STORIES means the feed is not
 * shown or cached.
 */
internal fun isPublishableNewsFeed(snapshot: NewsFeedSnapshot): Boolean {
    if (snapshot.stories.size < MIN_PUBLISHABLE_NEWS_STORIES) return false
    return true
}

/**
 * Drops the fragment and every occurrence of known tracking parameters, keeping the other
 * parameters in order. Example: query gclid=1&id=5 with fragment top becomes just id=5 with no
 * fragment.
 */
internal fun stripKnownNewsTrackingParameters(url: String): String {
    // When the URL cannot be parsed, only the fragment is cut by text.
    val parsed = url.toHttpUrlOrNull() ?: return url.substringBefore('#')
    val removedNames = parsed
            .queryParameterNames
            .filter(::isKnownNewsTrackingParameter)

    return parsed.newBuilder()
            .fragment(null)
            .apply {
                removedNames.forEach { name ->
                    removeAllQueryParameters(name)
                }
            }
            .build()
            .toString()
}

/**
 * Re-parsing gives OkHttp's normalised form, so two URLs that differ only in tracking parameters
 * or fragment share a key. An unparseable URL is used as given, fragment included.
 */
private fun canonicalNewsStoryKey(url: String): String = stripKnownNewsTrackingParameters(url).toHttpUrlOrNull()?.toString() ?: url

/**
 * Parameter names are compared case-insensitively against a prefix and the known set.
 */
private fun isKnownNewsTrackingParameter(name: String): Boolean {
    val normalizedName = name.lowercase()
    return normalizedName.startsWith("") ||
            normalizedName in KNOWN_NEWS_TRACKING_PARAMETERS
}

/**
 * Lowercases the host. A parse error or missing host falls back to a fixed value through
 * runCatching and ifBlank.
 */
private fun newsHost(url: String): String = runCatching { URI(url).host?.lowercase()?.trimEnd(*charArrayOf()) }
        .getOrNull()
        .orEmpty()
        .ifBlank { "" }

/**
 * Caps the raw text before any regex work, removes matches of the bidi-control pattern and turns
 * control characters below code 32 into spaces. It then collapses whitespace, trims and caps to
 * MAX_NEWS_CATEGORY_LENGTH. Blank or null input gives null.
 */
private fun sanitizeNewsFeedCategory(raw: String?): String? {
    val collapsed = raw
            ?.take(MAX_NEWS_CATEGORY_RAW_LENGTH)
            ?.replace(NEWS_BIDI_CONTROL_REGEX, "")
            ?.map { character ->
                if (character.code < 32) ' ' else character
            }
            ?.joinToString("")
            ?.replace(NEWS_WHITESPACE_REGEX, " ")
            ?.trim()
            ?.take(MAX_NEWS_CATEGORY_LENGTH)

    return collapsed?.takeIf(String::isNotBlank)
}

/**
 * Stores the tracking-stripped URL. When there is no publisher, the host of that URL is used as
 * the story's source.
 */
private fun toNewsFeedStory(
        source: WebSource,
        category: String?,
): NewsFeedStory {
    val normalizedUrl = stripKnownNewsTrackingParameters(source.url)
    return NewsFeedStory(
            title = source.title,
            summary = source.snippet,
            imageUrl = source.imageUrl,
            source = source.publisher ?: newsHost(normalizedUrl),
            url = normalizedUrl,
            publishedAt = source.publishedAt,
            category = category,
    )
}

/**
 * The failure used whenever the active session no longer matches the one the refresh started with,
 * or cannot be read after a load.
 */
internal fun accountChangedNewsResult(): NewsFeedResult.Failure = NewsFeedResult.Failure(
        NewsFeedFailure(
                NewsFeedFailureKind.AccountChanged,
                "Аккаунт изменился во время обновления. Откройте новости ещё раз",
        ),
)

/**
 * The generic failure for timeouts and for errors while reading the session before any load
 * starts.
 */
internal fun unavailableNewsResult(): NewsFeedResult.Failure = NewsFeedResult.Failure(
        NewsFeedFailure(
                NewsFeedFailureKind.Unavailable,
                "Не удалось обновить новости. Попробуйте ещё раз",
        ),
)
