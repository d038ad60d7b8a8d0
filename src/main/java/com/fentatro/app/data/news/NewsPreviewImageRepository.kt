/*
 * Finds preview images for news sources by fetching each publisher page and reading its image meta
 * tags. enrich picks the sources that lack an image and runs the lookups through
 * mapNewsPreviewItemsBounded. Each lookup calls fetchPreviewImageUrl on the IO dispatcher under a
 * per-item timeout. The fetch uses one lazily built client whose DNS is PublicNewsArticleDns,
 * reads a size-capped body with readBoundedNewsPreviewHtml, and passes it to
 * publisherPreviewImageUrl. Results are matched back to source positions, so the list order never
 * changes.
 */
package com.fentatro.app.data.news

import com.fentatro.app.data.api.WebSource
import com.fentatro.app.data.api.sanitizeWebSourceUrl

import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

import org.jsoup.Jsoup

private const val NEWS_PREVIEW_CONNECT_TIMEOUT_MILLIS = 2_500L
private const val NEWS_PREVIEW_READ_TIMEOUT_MILLIS = 3_500L
private const val NEWS_PREVIEW_CALL_TIMEOUT_MILLIS = 4_000L
/**
 * The per-item limit sits slightly above the client's call timeout, so a stalled call is normally
 * ended by OkHttp first.
 */
private const val NEWS_PREVIEW_ITEM_TIMEOUT_MILLIS = 4_200L
internal const val MAX_CONCURRENT_NEWS_PREVIEW_REQUESTS = 8
private const val MAX_NEWS_PREVIEW_HTML_BYTES = 256L * 1024L
private const val MAX_NEWS_PREVIEW_HTML_CHARS = 512 * 1024
private const val NEWS_PREVIEW_READ_CHUNK_BYTES = 8L * 1024L
private const val NEWS_PREVIEW_BROWSER_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

/**
 * Equal to the concurrency limit, so every lookup from one enrich call can hold a permit at the
 * same time.
 */
internal const val MAX_NEWS_PREVIEW_ENRICHMENTS = MAX_CONCURRENT_NEWS_PREVIEW_REQUESTS

// Runs transform on every item in parallel, with at most maxConcurrency running at once.
internal suspend fun <T, R> mapNewsPreviewItemsBounded(
    items: List<T>,
    maxConcurrency: Int = MAX_CONCURRENT_NEWS_PREVIEW_REQUESTS,
    transform: suspend (T) -> R,
): List<R> {
    if (items.isEmpty()) return emptyList()
    // A value of zero or below becomes one permit, so the work still runs one item at a time
    // instead of blocking forever.
    val permits = Semaphore(maxConcurrency.coerceAtLeast(1))
    return supervisorScope {
        // Results come back in the order of items, whatever order the transforms finish in;
        // awaitAll rethrows the first failure.
        items.map { item ->
            async {
                permits.withPermit {
                    transform(item)
                }
            }
        }.awaitAll()
    }
}

/**
 * Order is priority: the first selector that yields a usable URL wins, so og:image:secure_url
 * beats twitter:image.
 */
private val NEWS_PREVIEW_META_SELECTORS = listOf(
    "meta[property=og:image:secure_url]" to "content",
    "meta[property=og:image]" to "content",
    "meta[property=og:image:url]" to "content",
    "meta[name=twitter:image]" to "content",
    "meta[name=twitter:image:src]" to "content",
    "meta[itemprop=image]" to "content",
    "link[rel=image_src]" to "href",
)

internal fun buildNewsPreviewHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(NEWS_PREVIEW_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        .readTimeout(NEWS_PREVIEW_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        .callTimeout(NEWS_PREVIEW_CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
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
            // Strip credentials and app-identifying headers before hitting third-party sites.
            chain.proceed(
                chain.request()
                    .newBuilder()
                    .removeHeader("Authorization")
                    .removeHeader("Proxy-Authorization")
                    .removeHeader("Cookie")
                    .removeHeader("X-Client-Type")
                    .build(),
            )
        }
        .build()

// Reads at most MAX_NEWS_PREVIEW_HTML_BYTES of an HTML body; a missing content type is accepted.
internal fun readBoundedNewsPreviewHtml(response: Response): String? {
    val responseBody = response.body ?: return null
    val mediaType = responseBody.contentType()
    // && binds tighter than ||: apart from application/xhtml+xml, reject any non-text type, or
    // text that is neither html nor xhtml+xml.
    if (
        mediaType != null && !(
            mediaType.type.equals("application", ignoreCase = true) &&
                mediaType.subtype.equals("xhtml+xml", ignoreCase = true)
            ) && (
            !mediaType.type.equals("text", ignoreCase = true) ||
                mediaType.subtype.equals("html", ignoreCase = true).not() &&
                mediaType.subtype.equals("xhtml+xml", ignoreCase = true).not()
            )
    ) return null
    val source = responseBody.source()
    val buffer = Buffer()
    var total = 0L
    // Each read asks for at most the remaining allowance; for example, at total = 260000 the next
    // read requests 2144 bytes, so the body never exceeds 262144 bytes.
    while (total < MAX_NEWS_PREVIEW_HTML_BYTES) {
        val read = source.read(buffer, minOf(NEWS_PREVIEW_READ_CHUNK_BYTES, MAX_NEWS_PREVIEW_HTML_BYTES - total))
        if (read == -1L) break
        total += read
    }
    // An empty body gives null rather than an empty string.
    if (total == 0L) return null
    // The charset lookup can throw on an unknown name; runCatching then falls back to UTF-8.
    val charset = runCatching { mediaType?.charset() }.getOrNull() ?: Charsets.UTF_8
    return buffer.readString(charset)
}

internal fun publisherPreviewImageUrl(html: String, pageUrl: String): String? {
    val baseUrl = safeNewsArticleUrl(pageUrl) ?: return null
    // Oversized text is refused before parsing, which also bounds callers that pass HTML directly.
    if (html.isBlank() || html.length > MAX_NEWS_PREVIEW_HTML_CHARS) return null
    val document = runCatching { Jsoup.parse(html, baseUrl.toString()) }.getOrNull() ?: return null
    return NEWS_PREVIEW_META_SELECTORS
        .asSequence()
        .mapNotNull { (selector, attribute) ->
            document.selectFirst(selector)?.attr(attribute)?.trim()?.takeIf(String::isNotBlank)
        }
        .mapNotNull { value ->
            baseUrl.resolve(value)?.toString()
                ?.let { sanitizeWebSourceUrl(it) }
                ?.let { safeNewsArticleUrl(it) }
                ?.toString()
        }
        .firstOrNull()
}

/**
 * Fills in missing preview images of news sources from the publisher pages' image meta tags.
 */
@Singleton
class NewsPreviewImageRepository @Inject constructor() {
    /**
     * The client is built once, on the first fetch, and is shared by all lookups.
     */
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        buildNewsPreviewHttpClient()
    }

    /**
     * Sources keep their order. At most MAX_NEWS_PREVIEW_ENRICHMENTS sources without an image are
     * looked up; a failed or slow lookup leaves its source unchanged.
     */
    suspend fun enrich(sources: List<WebSource>): List<WebSource> {
        // Example: ten sources with blank images at 1, 4 and 9 give missing = [1, 4, 9].
        val missing = sources.indices
            .filter { sources[it].imageUrl.isNullOrBlank() }
            .take(MAX_NEWS_PREVIEW_ENRICHMENTS)
        val imageUrls = mapNewsPreviewItemsBounded(missing) { index ->
            try {
                withTimeoutOrNull(NEWS_PREVIEW_ITEM_TIMEOUT_MILLIS) {
                    withContext(Dispatchers.IO) { fetchPreviewImageUrl(sources[index].url) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        // Continuing the example, results [a, null, c] update only sources 1 and 9; null entries
        // leave the source as it was.
        val found = missing.zip(imageUrls).toMap()
        return sources.mapIndexed { index, source ->
            found[index]?.let { source.copy(imageUrl = it) } ?: source
        }
    }

    private fun fetchPreviewImageUrl(pageUrl: String): String? {
        val url = safeNewsArticleUrl(pageUrl) ?: return null
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "text/html,application/xhtml+xml")
            .header("User-Agent", NEWS_PREVIEW_BROWSER_USER_AGENT)
            .build()
        // execute blocks, which is why enrich wraps this call in Dispatchers.IO; use closes the
        // response on every return path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val html = readBoundedNewsPreviewHtml(response) ?: return null
            // Uses the final request URL after any redirects, so relative image paths resolve
            // against the page that was actually served.
            return publisherPreviewImageUrl(html, response.request.url.toString())
        }
    }
}
