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

@Singleton
class NewsArticleRepository @Inject constructor() {
    private val client by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::buildNewsArticleHttpClient)

    suspend fun load(story: NewsFeedStory) = load(
        rawUrl = story.url,
        fallbackTitle = story.title
    )

    internal suspend fun load(
        rawUrl: String,
        fallbackTitle: String? = null
    ): NewsArticleResult {
        val initialUrl = safeNewsArticleUrl(rawUrl)
            ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.INVALID_URL)
        return try {
            withContext(Dispatchers.IO) {
                // The 12-second limit covers the whole redirect chain and body read, not each
                // request. Expiry yields null, which maps to TIMED_OUT.
                withTimeoutOrNull(12_000L) {
                    loadWithinDeadline(initialUrl, fallbackTitle)
                }
            } ?: NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TIMED_OUT)
        } catch (error: CancellationException) {
            // The catch-all below would otherwise turn cancellation into EMPTY_ARTICLE, so
            // cancellation is rethrown to keep propagating.
            throw error
        } catch (_: BlockedNewsArticleAddressException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.BLOCKED_ADDRESS)
        } catch (_: SocketTimeoutException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TIMED_OUT)
        } catch (_: UnsupportedArticleContentException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.UNSUPPORTED_CONTENT)
        } catch (_: ArticleBodyTooLargeException) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_LARGE)
        } catch (error: IOException) {
            // A blocked address can surface wrapped inside a generic IOException.
            if (error.hasBlockedAddressCause()) {
                NewsArticleResult.Unavailable(NewsArticleUnavailableReason.BLOCKED_ADDRESS)
            } else {
                NewsArticleResult.Unavailable(NewsArticleUnavailableReason.NETWORK)
            }
        } catch (_: Exception) {
            NewsArticleResult.Unavailable(NewsArticleUnavailableReason.EMPTY_ARTICLE)
        }
    }

    private suspend fun loadWithinDeadline(
        initialUrl: HttpUrl,
        fallbackTitle: String?
    ): NewsArticleResult {
        var currentUrl = initialUrl
        val seenUrls = linkedSetOf(initialUrl.toString())
        // Follows at most three redirects, rejecting loops and unsafe targets.
        repeat(4) { redirectCount ->
            execute(buildNewsArticleRequest(currentUrl)).use { response ->
                if (response.code in ARTICLE_REDIRECT_CODES) {
                    // Requests run at counts 0 to 3, so redirects are followed at 0, 1 and 2 only.
                    // A fourth redirect fails.
                    if (redirectCount >= 3) {
                        return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
                    }
                    val location = response.header("Location")
                        ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
                    // Location may be relative. Each hop is checked again, so a redirect cannot
                    // reach an address the initial check would reject.
                    val redirectedUrl = currentUrl.resolve(location)
                        ?.let { safeNewsArticleUrl(it.toString()) }
                        ?: return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.BLOCKED_ADDRESS)
                    // Revisiting any URL in the chain is treated as a loop.
                    if (!seenUrls.add(redirectedUrl.toString())) {
                        return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.TOO_MANY_REDIRECTS)
                    }
                    currentUrl = redirectedUrl
                    // This moves to the next iteration, and `use` closes this response first.
                    return@repeat
                }

                if (!response.isSuccessful) {
                    return NewsArticleResult.Unavailable(NewsArticleUnavailableReason.HTTP_ERROR)
                }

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
        // Cancelling the coroutine, including on timeout, aborts the in-flight OkHttp call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // A response arriving after cancellation is closed here, because nothing else will
                // consume it.
                if (continuation.isActive) continuation.resume(response) else response.close()
            }
        })
    }
}
