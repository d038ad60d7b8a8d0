/*
 * Builds a news feed snapshot from public RSS. load turns interest keys into Bing News search
 * queries and fetches them concurrently through one lazily built OkHttp client, then interleaves
 * the results round-robin up to 20 stories. If that produces nothing, it runs the same process
 * over a fixed list of publisher feeds. Each feed body is read under a byte cap and parsed with
 * jsoup's XML parser. Each item becomes a WebSource with a direct HTTPS publisher link, a
 * plain-text snippet, an ISO date and a normalized image URL. Preview-image enrichment runs last,
 * and if it fails with anything other than cancellation, the unenriched list is kept.
 */
package com.fentatro.app.data.news

import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.network.StandInRedirectInterceptor
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import com.fentatro.app.data.api.sanitizeWebSource
import com.fentatro.app.data.api.sanitizeWebSourceUrl
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.ResponseBody
import okio.Buffer
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import java.net.Proxy
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

@Singleton
class InternetNewsRepository @Inject constructor(
    private val previewImageRepository: NewsPreviewImageRepository,
) {
    /**
     * Built on first use and then shared by every fetch. SYNCHRONIZED makes concurrent first calls
     * from IO coroutines construct only one client.
     */
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        buildInternetNewsHttpClient()
    }

    /**
     * Returns whatever newsFeedSnapshotFromSources gives, tagged INTERNET_FALLBACK. A null result
     * passes through unchanged.
     */
    suspend fun load(interests: List<String>, receivedAtMillis: Long): NewsFeedSnapshot? {
        // supervisorScope keeps one failing query from cancelling its siblings, and runCatching
        // turns each failure into an empty list. awaitAll keeps query order, so earlier queries
        // lead each round-robin round.
        val sourcesByQuery = supervisorScope {
            internetNewsQueries(interests).map { query ->
                async(Dispatchers.IO) {
                    runCatching { fetchQuery(query) }.getOrDefault(emptyList())
                }
            }.awaitAll()
        }
        // For example, query results [a, b, c] and [d] interleave to a, d, b, c.
        var sources = roundRobinNewsSources(sourcesByQuery, MAX_INTERNET_NEWS_STORIES)
        // Search returned nothing: fall back to the fixed publisher feeds.
        if (sources.isEmpty()) {
            val publisherSources = supervisorScope {
                INTERNET_NEWS_PUBLISHER_FEEDS.map { feedUrl ->
                    async(Dispatchers.IO) {
                        runCatching { fetchFeed(feedUrl) }.getOrDefault(emptyList())
                    }
                }.awaitAll()
            }
            sources = roundRobinNewsSources(publisherSources, MAX_INTERNET_NEWS_STORIES)
        }
        // Cancellation is rethrown so the coroutine can still be cancelled. Any other enrichment
        // failure falls back to the unenriched sources.
        val enriched = try {
            previewImageRepository.enrich(sources)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sources
        }
        return newsFeedSnapshotFromSources(enriched, interests, receivedAtMillis)
            ?.copy(provenance = NewsFeedProvenance.INTERNET_FALLBACK)
    }

    /**
     * Asks Bing News for RSS with Russian language, country and market, sorted by date.
     * addQueryParameter encodes the query text.
     */
    private fun fetchQuery(query: String): List<WebSource> {
        val url = "https://www.bing.com/news/search"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("q", query)
            .addQueryParameter("format", "rss")
            .addQueryParameter("setlang", "ru")
            .addQueryParameter("cc", "ru")
            .addQueryParameter("mkt", "ru-RU")
            .addQueryParameter("qft", "sortbydate=\"1\"")
            .build()
        return fetchFeed(url.toString())
    }

    /**
     * toHttpUrl throws on a malformed URL, and the callers' runCatching turns that into an empty
     * result. execute blocks, which is why callers run on Dispatchers.IO. A non-2xx status or an
     * oversized body yields an empty list.
     */
    private fun fetchFeed(feedUrl: String): List<WebSource> {
        val httpUrl = feedUrl.toHttpUrl()
        val requestBuilder = Request.Builder()
            .url(httpUrl)
            .get()
            .header("Accept", "application/rss+xml, application/xml, text/xml;q=0.9")
            .header("Accept-Language", "ru-RU,ru;q=0.9")
        // Bing hosts get no header here, so OkHttp's default User-Agent applies to them.
        internetNewsUserAgent(httpUrl.host)?.let { requestBuilder.header("User-Agent", it) }
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            return response.body?.let { body ->
                readBoundedInternetNewsXml(body)?.let { xml ->
                    parseInternetNewsRss(xml, "https://newsapp.example/")
                }
            }.orEmpty()
        }
    }
}

private const val BING_NEWS_SEARCH_URL = "https://www.bing.com/news/search"
/**
 * Used as the only query when no interest key maps to a label.
 */
private const val GENERAL_INTERNET_NEWS_QUERY = "новости"
/**
 * Width, height and quality forced onto Bing thumbnail URLs by secureInternetNewsImageUrl.
 */
private const val BING_NEWS_PREVIEW_WIDTH_PX = 1200
private const val BING_NEWS_PREVIEW_HEIGHT_PX = 675
private const val BING_NEWS_PREVIEW_QUALITY = 90

/**
 * Cap on stories after interleaving all feeds.
 */
private const val MAX_INTERNET_NEWS_STORIES = 20
/**
 * Taken from the raw item list before filtering, so fewer than 20 items may survive.
 */
private const val MAX_INTERNET_NEWS_ITEMS_PER_QUERY = 20
/**
 * The byte cap applies to the network read and the char cap to the parser input. A UTF-8 body
 * within the byte cap never decodes to more characters than bytes, so the char cap matters only
 * for direct callers of parseInternetNewsRss.
 */
private const val MAX_INTERNET_NEWS_XML_BYTES = 1_000_000
private const val MAX_INTERNET_NEWS_XML_CHARS = 1_000_000
private const val INTERNET_NEWS_READ_CHUNK_BYTES = 8_192L
private const val INTERNET_NEWS_CONNECT_TIMEOUT_MILLIS = 3_000L
private const val INTERNET_NEWS_READ_TIMEOUT_MILLIS = 4_000L
/**
 * The call timeout bounds the whole call, including redirects and reading the body.
 */
private const val INTERNET_NEWS_CALL_TIMEOUT_MILLIS = 5_000L

private val INTERNET_NEWS_WHITESPACE_REGEX = Regex("\\s+")
/**
 * Checked in this order when looking for a url attribute.
 */
private val NEWS_IMAGE_ELEMENT_LOCAL_NAMES = listOf("thumbnail", "image", "content", "enclosure")

internal val INTERNET_NEWS_PUBLISHER_FEEDS = listOf(
    "https://www.interfax.ru/rss.asp",
    "https://tass.ru/rss/v2.xml",
    "https://3dnews.ru/news/rss/",
)

private const val INTERNET_NEWS_USER_AGENT =
    "SampleAppAndroid/0.2.9 (https://newsapp.example; news reader)"

/**
 * A declared length over the cap is rejected at once. An unknown length, reported as -1, passes
 * this check. The body is decoded as UTF-8 whatever charset the response declares.
 */
internal fun readBoundedInternetNewsXml(body: ResponseBody): String? {
    if (body.contentLength() > MAX_INTERNET_NEWS_XML_BYTES) return null
    val source = body.source()
    val buffer = Buffer()
    var copied = 0L
    // Read one byte past the limit so oversized bodies can be detected.
    while (copied <= MAX_INTERNET_NEWS_XML_BYTES) {
        // Each request asks for at most the bytes left up to cap + 1. A 1,000,001-byte body
        // therefore stops at exactly 1,000,001 and is rejected. A body of exactly 1,000,000 bytes
        // gets one more 1-byte request, which hits end-of-stream.
        val read = source.read(
            buffer,
            minOf(
                INTERNET_NEWS_READ_CHUNK_BYTES,
                MAX_INTERNET_NEWS_XML_BYTES + 1L - copied,
            ),
        )
        if (read == -1L) break
        copied += read
    }
    return if (copied > MAX_INTERNET_NEWS_XML_BYTES) null else buffer.readUtf8()
}

/**
 * Bing hosts get no custom User-Agent; other providers get the app's reader label.
 */
internal fun internetNewsUserAgent(host: String): String? =
    INTERNET_NEWS_USER_AGENT.takeUnless { host.endsWith("bing.com", ignoreCase = true) }

/**
 * Lightweight client dedicated to public news: no cookies, authenticators,
 * proxy or cache.
 */
internal fun buildInternetNewsHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(INTERNET_NEWS_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .readTimeout(INTERNET_NEWS_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .callTimeout(INTERNET_NEWS_CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .followRedirects(true)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .cookieJar(CookieJar.NO_COOKIES)
    .authenticator(Authenticator.NONE)
    .proxyAuthenticator(Authenticator.NONE)
    .proxy(Proxy.NO_PROXY)
    .dns(PublicNewsArticleDns)
    .cache(null)
    .addInterceptor { chain ->
        // Auth and session headers must never reach public RSS providers.
        val publicRequest = chain.request().newBuilder()
            .removeHeader("Authorization")
            .removeHeader("Proxy-Authorization")
            .removeHeader("Cookie")
            .removeHeader("X-Client-Type")
            .build()
        // Application interceptors run in the order they were added, so StandInRedirectInterceptor
        // and the network only ever see the stripped request.
        chain.proceed(publicRequest)
    }
    .addInterceptor(StandInRedirectInterceptor)
    .build()

/**
 * Keys must match sanitized interest keys. Keys that don't match are dropped.
 */
private val INTERNET_NEWS_QUERY_LABELS = mapOf(
    "food" to "еда продукты рестораны",
    "travel" to "путешествия туризм",
    "work" to "работа карьера бизнес",
    "health" to "здоровье медицина спорт",
    "finance" to "финансы экономика рынки",
    "education" to "образование наука",
    "family" to "семья дети",
    "fun" to "культура развлечения кино",
    "politics" to "политика Россия мир",
)

/**
 * A sanitized key list of [travel, x] yields ["путешествия туризм новости"]. An empty list or one
 * with only unknown keys yields the single general query.
 */
internal fun internetNewsQueries(interests: List<String>): List<String> {
    val keys = sanitizeNewsInterestKeys(interests)
    val personalized = keys
        .mapNotNull { INTERNET_NEWS_QUERY_LABELS[it] }
        .map { "$it новости" }
    return personalized.ifEmpty { listOf(GENERAL_INTERNET_NEWS_QUERY) }
}

internal fun parseInternetNewsRss(
    xml: String,
    apiBaseUrl: String = "https://newsapp.example/",
): List<WebSource> {
    // Blank or over-length input, or a parser exception, gives an empty list rather than an error.
    // distinctBy keeps the first item for each URL.
    if (xml.isBlank() || xml.length > MAX_INTERNET_NEWS_XML_CHARS) return emptyList()
    val document = runCatching { Jsoup.parse(xml, "", Parser.xmlParser()) }.getOrNull()
        ?: return emptyList()
    return document.select("item")
        .asSequence()
        .take(MAX_INTERNET_NEWS_ITEMS_PER_QUERY)
        .mapNotNull { item -> parseInternetNewsItem(item, apiBaseUrl) }
        .distinctBy(WebSource::url)
        .toList()
}

private fun parseInternetNewsItem(
    item: Element,
    apiBaseUrl: String,
): WebSource? {
    // An item is dropped if it lacks a title or link, has no usable direct URL, or fails the
    // concrete-story check.
    val title = childText(item, "title")?.takeIf { it.isNotBlank() } ?: return null
    val link = childText(item, "link") ?: return null
    // Resolve Bing's redirect to the publisher URL.
    val directUrl = directPublisherNewsUrl(link) ?: return null
    // Skip items that don't look like a concrete story.
    if (!isLikelyConcreteNewsStory(title, directUrl)) return null
    // Descriptions may hold HTML, so they are reduced to text with runs of whitespace collapsed to
    // single spaces. A blank result becomes null.
    val description = childText(item, "description")
        ?.let { Jsoup.parse(it).text().replace(INTERNET_NEWS_WHITESPACE_REGEX, " ").trim() }
        ?.takeIf { it.isNotBlank() }
    // Matched by local name, so a prefixed tag such as news:source also counts.
    val provider = childTextByLocalName(item, "source")
    // The text of an image child wins. Otherwise the url attribute of a media-like child is used.
    val image = childTextByLocalName(item, "image") ?: newsImageAttributeUrl(item)
    // Expects RFC 1123 dates and converts them to an ISO-8601 instant string. Unparsable dates
    // become null.
    val publishedAt = childText(item, "pubDate")?.let(::internetNewsIsoDate)
    return sanitizeWebSource(
        WebSource(
            title = title,
            url = directUrl,
            snippet = description,
            publisher = provider,
            publishedAt = publishedAt,
            imageUrl = secureInternetNewsImageUrl(image),
        ),
        apiBaseUrl,
    )
}

internal fun directPublisherNewsUrl(raw: String): String? {
    val candidate = raw.trim().toHttpUrlOrNull() ?: return null
    val extracted = if (candidate.host.endsWith("bing.com", ignoreCase = true)) {
        candidate.queryParameter("url")
    } else {
        candidate.toString()
    } ?: return null
    val canonical = sanitizeWebSourceUrl(extracted)?.toHttpUrlOrNull() ?: return null
    if (!canonical.isHttps || canonical.host.endsWith("bing.com", ignoreCase = true)) return null
    return canonical.newBuilder()
        .fragment(null)
        .build()
        .toString()
}

internal fun secureInternetNewsImageUrl(raw: String?): String? {
    val initial = raw?.trim()?.toHttpUrlOrNull() ?: return null
    val isBingThumbnail = initial.host.endsWith("bing.com", ignoreCase = true)
    // Only Bing images are upgraded from http. Other http images fail the final isHttps check and
    // return null.
    val secure = if (initial.scheme == "http" && isBingThumbnail) {
        initial.newBuilder().scheme("https").build()
    } else {
        initial
    }
    // On Bing /th thumbnails, setQueryParameter replaces any existing w, h, c, rs and qlt values
    // rather than adding duplicates.
    val normalized = if (secure.host.endsWith("bing.com", ignoreCase = true) &&
        secure.encodedPath == "/th"
    ) {
        secure.newBuilder()
            .setQueryParameter("w", BING_NEWS_PREVIEW_WIDTH_PX.toString())
            .setQueryParameter("h", BING_NEWS_PREVIEW_HEIGHT_PX.toString())
            .setQueryParameter("c", "7")
            .setQueryParameter("rs", "1")
            .setQueryParameter("qlt", BING_NEWS_PREVIEW_QUALITY.toString())
            .build()
    } else {
        secure
    }
    return normalized.takeIf { it.isHttps }?.toString()
}

private fun internetNewsIsoDate(raw: String): String? = runCatching {
    ZonedDateTime.parse(raw.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
        .toInstant()
        .toString()
}.getOrNull()

/**
 * Matches direct children by exact tag name, ignoring case, so a prefixed tag such as media:title
 * doesn't match. Blank text becomes null.
 */
private fun childText(parent: Element, tag: String): String? =
    parent.children()
        .firstOrNull { it.tagName().equals(tag, ignoreCase = true) }
        ?.text()
        ?.trim()
        ?.takeIf { it.isNotBlank() }

private fun childTextByLocalName(parent: Element, localName: String): String? =
    parent.children()
        .firstOrNull {
            it.tagName().substringAfterLast(':').equals(localName, ignoreCase = true)
        }
        ?.text()
        ?.trim()
        ?.takeIf { it.isNotBlank() }

/**
 * Each name is tried in list order, and only the first image-like child with that name is checked.
 * If that child's url attribute is blank, the search moves on to the next name, not to later
 * children with the same name.
 */
private fun newsImageAttributeUrl(parent: Element): String? {
    NEWS_IMAGE_ELEMENT_LOCAL_NAMES.forEach { localName ->
        val imageElement = parent.children().firstOrNull {
            it.tagName().substringAfterLast(':').equals(localName, ignoreCase = true) &&
                isLikelyNewsImageElement(it)
        } ?: return@forEach
        val url = imageElement.attr("url").trim().takeIf(String::isNotBlank)
        if (url != null) return url
    }
    return null
}

/**
 * A missing type or medium counts as an image. An enclosure with type audio/mpeg, or a child with
 * medium video, is rejected.
 */
private fun isLikelyNewsImageElement(element: Element): Boolean {
    val declaredType = element.attr("type").trim()
    val medium = element.attr("medium").trim()
    val mediaSuggestsImage = declaredType.isBlank() ||
        declaredType.startsWith("image/", ignoreCase = true)
    val mediumSuggestsImage = medium.isBlank() || medium.equals("image", ignoreCase = true)
    return mediaSuggestsImage && mediumSuggestsImage
}

/**
 * Each round takes the item at the current offset from every feed in order. It skips URLs already
 * taken and returns as soon as the limit is reached. With limit 3 and feeds [a, b] and [c,
 * a-duplicate], the first round takes a and c, and the second round takes b and returns.
 */
internal fun roundRobinNewsSources(
    feeds: List<List<WebSource>>,
    limit: Int,
): List<WebSource> {
    if (feeds.isEmpty() || limit <= 0) return emptyList()
    val result = mutableListOf<WebSource>()
    val seen = linkedSetOf<String>()
    var offset = 0
    while (result.size < limit) {
        // The loop also ends once every feed is exhausted at this offset, even if the limit hasn't
        // been reached.
        val hasRemainingItems = feeds.any { offset < it.size }
        if (!hasRemainingItems) break
        feeds.forEach { feed ->
            feed.getOrNull(offset)?.let { item ->
                if (seen.add(item.url)) result += item
                if (result.size >= limit) return result
            }
        }
        offset += 1
    }
    return result
}
