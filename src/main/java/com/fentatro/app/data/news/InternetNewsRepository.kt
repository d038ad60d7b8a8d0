package com.fentatro.app.data.news

import com.fentatro.app.data.api.WebSource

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

@Singleton
class InternetNewsRepository @Inject constructor(
    private val previewImageRepository: NewsPreviewImageRepository,
) {
    /**
     * Built once on first fetch; SYNCHRONIZED stops concurrent IO coroutines from creating two
     * clients.
     */
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        buildInternetNewsHttpClient()
    }

    suspend fun load(interests: List<String>, receivedAtMillis: Long): NewsFeedSnapshot? {
        val sourcesByQuery = supervisorScope {
            internetNewsQueries(interests).map { query ->
                async(Dispatchers.IO) {
                    // A failing query becomes an empty list, so the remaining queries still
                    // contribute.
                    runCatching { fetchQuery(query) }.getOrDefault(emptyList())
                }
            }.awaitAll()
        }
        var sources = roundRobinNewsSources(sourcesByQuery, 20)
        // Search returned nothing: fall back to the fixed publisher feeds.
        if (sources.isEmpty()) {
            val publisherSources = supervisorScope {
                INTERNET_NEWS_PUBLISHER_FEEDS.map { feedUrl ->
                    async(Dispatchers.IO) {
                        runCatching { fetchFeed(feedUrl) }.getOrDefault(emptyList())
                    }
                }.awaitAll()
            }
            sources = roundRobinNewsSources(publisherSources, 20)
        }
        // Preview images are optional: cancellation propagates, and any other failure keeps the
        // unenriched sources.
        val enriched = try {
            previewImageRepository.enrich(sources)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sources
        }
        // Provenance is forced to INTERNET_FALLBACK; null passes through when no snapshot is
        // built.
        return enriched
            .newsFeedSnapshotFromSources(interests, receivedAtMillis)
            ?.copy(provenance = NewsFeedProvenance.INTERNET_FALLBACK)
    }

    private fun fetchQuery(query: String): List<WebSource> {
        // Bing News search as RSS, with Russian language and market, sorted by date.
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

    private fun fetchFeed(feedUrl: String): List<WebSource> {
        val httpUrl = feedUrl.toHttpUrl()
        val requestBuilder = Request.Builder()
            .url(httpUrl)
            .get()
            .header("Accept", "application/rss+xml, application/xml, text/xml;q=0.9")
            .header("Accept-Language", "ru-RU,ru;q=0.9")
        // The User-Agent header is only set when a value exists for this host.
        internetNewsUserAgent(httpUrl.host)?.let { requestBuilder.header("User-Agent", it) }
        // execute() blocks the thread, which is why load runs fetches on Dispatchers.IO; use
        // closes the response on every return.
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
