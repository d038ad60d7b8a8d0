/*
 * Fetches a news story's web page over HTTPS and turns it into an article result, mapping failures
 * other than cancellation to an Unavailable reason instead of throwing. The repository validates
 * the URL with safeNewsArticleUrl, then, on the IO dispatcher and under a 12-second deadline,
 * sends requests from buildNewsArticleRequest through one lazily built client, following redirects
 * by hand so each hop is checked again. A successful response goes through
 * readBoundedArticleDocument, which limits content type and size before Jsoup parses it, and the
 * document then goes to parseNewsArticleDocument. isPublicNewsArticleAddress and its IPv4 and IPv6
 * helpers judge whether an address is public, and hasBlockedAddressCause finds a blocked-address
 * exception anywhere in an IOException's cause chain.
 */
package com.fentatro.app.data.news

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import com.fentatro.app.data.api.sanitizeWebSourceUrl
import com.fentatro.app.data.network.StandInRedirectInterceptor
import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okio.Buffer
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.ByteArrayInputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

@Singleton
class NewsArticleRepository @Inject constructor() {
    /**
     * Built once on first use and shared by all concurrent loads; the synchronized lazy stops two
     * first calls from each building a client.
     */
    private val client by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::buildNewsArticleHttpClient)

    /**
     * Uses the story's url and title; the title is only a fallback for parsing.
     */
    suspend fun load(story: NewsFeedStory) = load(
        rawUrl = story.url,
        fallbackTitle = story.title
    )

    internal suspend fun load(
        rawUrl: String,
        fallbackTitle: String? = null
    ): NewsArticleResult {
        // An invalid URL returns at once, with no dispatcher switch or deadline.
        val initialUrl = safeNewsArticleUrl(rawUrl)
            ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.INVALID_URL)
        return try {
            // IO dispatcher because reading the response body and parsing it block the thread,
            // even though the call itself is enqueued asynchronously.
            withContext(Dispatchers.IO) {
                // One deadline covers every redirect hop together, while each single call is
                // limited separately by the client's timeouts; loadWithinDeadline never returns
                // null, so a null here can only mean the deadline passed.
                withTimeoutOrNull(12_000L) {
                    loadWithinDeadline(initialUrl, fallbackTitle)
                }
            } ?: NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TIMED_OUT)
        } catch (error: CancellationException) {
            // Rethrown so caller cancellation propagates instead of being turned into
            // EMPTY_ARTICLE by the final catch.
            throw error
        } catch (_: BlockedNewsArticleAddressException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.BLOCKED_ADDRESS)
        } catch (_: SocketTimeoutException) {
            // Caught before IOException, its supertype, so socket timeouts report TIMED_OUT rather
            // than NETWORK.
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TIMED_OUT)
        } catch (_: UnsupportedArticleContentException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.UNSUPPORTED_CONTENT)
        } catch (_: ArticleBodyTooLargeException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_LARGE)
        } catch (error: IOException) {
            // The blocked-address exception may arrive wrapped in an IOException, so the whole
            // cause chain is searched.
            if (error.hasBlockedAddressCause()) {
                NewsArticleResult.Unavailable(NewsArticleUnavailableReason.BLOCKED_ADDRESS)
            } else {
                NewsArticleResult.Unavailable(NewsArticleUnavailableReason.NETWORK)
            }
        } catch (_: Exception) {
            // Any other failure, such as a parsing error, is reported as an empty article.
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.EMPTY_ARTICLE)
        }
    }

    private suspend fun loadWithinDeadline(
        initialUrl: HttpUrl,
        fallbackTitle: String?
    ): NewsArticleResult {
        var currentUrl = initialUrl
        // Holds the string form of every URL already requested; fragments are stripped earlier, so
        // a#x and a count as the same URL.
        val seenUrls = linkedSetOf(initialUrl.toString())
        // Follows at most three redirects, rejecting loops and unsafe targets.
        repeat(4) { redirectCount ->
            execute(buildNewsArticleRequest(currentUrl)).use { response ->
                if (response.code in ARTICLE_REDIRECT_CODES) {
                    // redirectCount is 0 to 3, so a redirect on the fourth response is rejected:
                    // A→B→C→D is followed, but a redirect from D is not.
                    if (redirectCount >= 3) {
                        return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
                    }
                    val location = response.header("Location")
                        ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
                    // Resolves a relative Location such as /news/1 against the current URL, then
                    // checks it again, so a redirect to http or to port 8443 is refused.
                    val redirectedUrl = currentUrl.resolve(location)
                        ?.let { safeNewsArticleUrl(it.toString()) }
                        ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.BLOCKED_ADDRESS)
                    // For A→B→A, A is already in the set, so add returns false and the loop stops.
                    if (!seenUrls.add(redirectedUrl.toString())) {
                        return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
                    }
                    currentUrl = redirectedUrl
                    // Leaves only this iteration; `use` has already closed this redirect response
                    // before the next request.
                    return@repeat
                }

                if (!response.isSuccessful) {
                    return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.HTTP_ERROR)
                }

                // currentUrl is the final hop, so relative links in the page resolve against the
                // page actually served.
                val document = readBoundedArticleDocument(response, currentUrl)
                val article = parseNewsArticleDocument(
                    document,
                    currentUrl.toString(),
                    fallbackTitle,
                    null
                ) ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.EMPTY_ARTICLE)
                return NewsArticleResult.Available(article)
            }
        }
        return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
    }

    private suspend fun execute(request: Request): Response = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine, for example when the deadline passes, cancels the in-flight
        // call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // After cancellation the continuation is inactive and the failure is dropped.
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // A response that arrives too late, or whose resume is cancelled, is closed here
                // so its connection is not leaked.
                if (continuation.isActive) continuation.resume(response) { response.close() } else response.close()
            }
        })
    }
}

private const val MAX_ARTICLE_HTML_BYTES: Long = 1_280_000L
private const val MAX_ARTICLE_REDIRECTS = 3
private const val ARTICLE_CONNECT_TIMEOUT_MILLIS = 4_000L
private const val ARTICLE_READ_TIMEOUT_MILLIS = 6_000L
private const val ARTICLE_WRITE_TIMEOUT_MILLIS = 3_000L
private const val ARTICLE_CALL_TIMEOUT_MILLIS = 8_000L
private const val ARTICLE_TOTAL_TIMEOUT_MILLIS = 12_000L
private const val ARTICLE_READ_CHUNK_BYTES = 8_192L
/**
 * Redirect codes handled by hand in loadWithinDeadline; other non-2xx codes become HTTP_ERROR.
 */
internal val ARTICLE_REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
private const val ARTICLE_USER_AGENT = "FentatroAndroid/0.2.9 ArticleReader (https://reader.example)"

/** Builds a cookie-less, credential-free client that does not follow redirects. */
fun buildNewsArticleHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(ARTICLE_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .readTimeout(ARTICLE_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .writeTimeout(ARTICLE_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .callTimeout(ARTICLE_CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .cookieJar(CookieJar.NO_COOKIES)
    .authenticator(Authenticator.NONE)
    .proxyAuthenticator(Authenticator.NONE)
    .proxy(Proxy.NO_PROXY)
    .dns(PublicNewsArticleDns)
    .cache(null)
    .addInterceptor { chain ->
        val safeRequest = chain.request().newBuilder()
            .removeHeader("Authorization")
            .removeHeader("Proxy-Authorization")
            .removeHeader("Cookie")
            .removeHeader("X-Client-Type")
            .build()
        // Credential and cookie headers are removed from every request before it leaves, including
        // any that might be added upstream.
        chain.proceed(safeRequest)
    }
    .addInterceptor(StandInRedirectInterceptor)
    .build()

/**
 * The Accept header asks only for the HTML types that readBoundedArticleDocument accepts.
 */
fun buildNewsArticleRequest(url: okhttp3.HttpUrl): Request = Request.Builder()
    .url(url)
    .get()
    .header("Accept", "text/html, application/xhtml+xml;q=0.9")
    .header("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.6")
    .header("User-Agent", ARTICLE_USER_AGENT)
    .build()

fun safeNewsArticleUrl(raw: String): okhttp3.HttpUrl? {
    val sanitized = sanitizeWebSourceUrl(raw) ?: return null
    val url = sanitized.toHttpUrlOrNull() ?: return null
    // Requires HTTPS on port 443, explicit or default, no user info, and a dotted host, so
    // single-label hosts such as localhost are rejected; the fragment is dropped because it is
    // never sent.
    return url.takeIf { candidate ->
        candidate.isHttps &&
            candidate.port == 443 &&
            candidate.username.isEmpty() &&
            candidate.password.isEmpty() &&
            candidate.host.contains('.')
    }?.newBuilder()?.fragment(null)?.build()
}

fun isPublicNewsArticleAddress(address: InetAddress): Boolean {
    if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
        address.isSiteLocalAddress || address.isMulticastAddress
    ) return false
    // Masks each signed byte to 0..255, so byte -64 becomes 192.
    val bytes = address.address.map { it.toInt() and 0xFF }
    return when (address) {
        is Inet4Address -> isPublicIpv4(bytes)
        is Inet6Address -> isPublicIpv6(bytes)
        else -> false
    }
}

private fun isPublicIpv4(bytes: List<Int>): Boolean {
    if (bytes.size != 4) return false
    val first = bytes[0]
    val second = bytes[1]
    val third = bytes[2]
    val fourth = bytes[3]
    return when {
        first == 0 || first == 10 || first == 127 -> false
        first == 100 && second in 64..127 -> false
        first == 169 && second == 254 -> false
        first == 172 && second in 16..31 -> false
        first == 192 && second == 0 && third == 0 -> false
        first == 192 && second == 0 && third == 2 -> false
        first == 192 && second == 88 && third == 99 -> false
        first == 192 && second == 168 -> false
        first == 198 && second in 18..19 -> false
        first == 198 && second == 51 && third == 100 -> false
        first == 203 && second == 0 && third == 113 -> false
        first >= 224 -> false
        first == 255 && second == 255 && third == 255 && fourth == 255 -> false
        else -> true
    }
}

private fun isPublicIpv6(bytes: List<Int>): Boolean {
    // Rejects a wrong length, the all-zero address and ::1; && binds tighter than ||, so the last
    // test is the whole "15 zeros then 1" pattern.
    if (bytes.size != 16 || bytes.all { it == 0 } || bytes.take(15).all { it == 0 } && bytes.last() == 1) return false
    // fc00::/7: both 0xFC and 0xFD give 0xFC after masking.
    if (bytes[0] and 0xFE == 0xFC) return false
    // fe80::/10: the top two bits of the second byte are 10, for example 0x80 through 0xBF.
    if (bytes[0] == 0xFE && bytes[1] and 0xC0 == 0x80) return false
    if (bytes[0] == 0xFF) return false
    // Rejects the 2001:db8::/32 prefix.
    if (bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x0D && bytes[3] == 0xB8) return false
    if (bytes.take(10).all { it == 0 } && bytes[10] == 0xFF && bytes[11] == 0xFF) {
        return isPublicIpv4(bytes.takeLast(4))
    }
    return true
}

/** Reads at most [MAX_ARTICLE_HTML_BYTES] plus one sentinel byte from an HTML response body. */
internal fun readBoundedArticleDocument(response: Response, url: okhttp3.HttpUrl): Document {
    // A missing body or Content-Type is treated as unsupported, not as empty.
    val body = response.body ?: throw UnsupportedArticleContentException
    val mediaType = body.contentType() ?: throw UnsupportedArticleContentException
    // Accepts only text/html, text/xhtml+xml and application/xhtml+xml, case-insensitively.
    val isTextType = mediaType.type.equals("text", ignoreCase = true)
    val isXhtmlSubtype = mediaType.subtype.equals("xhtml+xml", ignoreCase = true)
    if (!(isTextType && mediaType.subtype.equals("html", ignoreCase = true)) &&
        !(isXhtmlSubtype && (isTextType || mediaType.type.equals("application", ignoreCase = true)))
    ) throw UnsupportedArticleContentException
    // A declared length over the limit fails before reading; an unknown length (-1) falls through
    // to the counted read.
    if (body.contentLength() > MAX_ARTICLE_HTML_BYTES) throw ArticleBodyTooLargeException
    val source = body.source()
    val buffer = Buffer()
    var total = 0L
    // Asks for at most one byte past the limit: at total 1,280,000 it requests 1 byte; end of
    // stream there is accepted, while one more byte makes the total 1,280,001 and is rejected.
    while (total <= MAX_ARTICLE_HTML_BYTES) {
        val read = source.read(buffer, minOf(ARTICLE_READ_CHUNK_BYTES, MAX_ARTICLE_HTML_BYTES + 1L - total))
        if (read == -1L) break
        total += read
    }
    if (total > MAX_ARTICLE_HTML_BYTES) throw ArticleBodyTooLargeException
    // A null charset lets Jsoup detect the encoding from the document itself.
    return Jsoup.parse(
        ByteArrayInputStream(buffer.readByteArray()),
        runCatching { mediaType.charset()?.name() }.getOrNull(),
        url.toString()
    )
}

/**
 * Walks this exception and its causes until a null cause.
 */
internal fun IOException.hasBlockedAddressCause(): Boolean =
    generateSequence(this as Throwable) { it.cause }.any { it is BlockedNewsArticleAddressException }
