/*
 * Runs NewsRepository's internet fallback path from end to end against a local server that serves
 * a fixed RSS feed. The repository's fresh-news loader returns null. Its internet loader fetches
 * the feed, parses it with parseInternetNewsRss, builds a snapshot with
 * newsFeedSnapshotFromSources and tags it INTERNET_FALLBACK. The test then checks the published
 * stories and that cachedSnapshot returns the same snapshot. A second test feeds an XHTML response
 * through the bounded article and preview readers.
 */
package com.fentatro.app.data.news

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthTokenStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The news feed falls back to an RSS search feed: items are read from a local server, parsed the
 * way InternetNewsRepository parses Bing and publisher RSS, and published by NewsRepository.
 */
class NewsRssFeedTest {
    private lateinit var server: HttpServer
    /**
     * Fixed session passed to refresh and cachedSnapshot; the same object backs every token read
     * in tokenStore.
     */
    private val session = AuthSessionSnapshot(accessToken = "access", refreshToken = "refresh", epoch = 7L)

    private val tokenStore = object : AuthTokenStore {
        override suspend fun currentAccessToken(): String? = session.accessToken
        override suspend fun currentRefreshToken(): String? = session.refreshToken
        override suspend fun currentSession(): AuthSessionSnapshot = session
        // Saving does nothing and the conditional save reports false, so the session cannot change
        // during a test.
        override suspend fun saveTokens(access: String, refresh: String?) = Unit
        override suspend fun saveTokensIfRefreshMatches(expectedRefresh: String?, access: String, refresh: String?) =
            false
    }

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves the RSS constant for any request under /news/search and ignores the query.
        // trimIndent drops the leading blank line and the indentation, so the XML declaration
        // starts the body.
        server.createContext("/news/search") { exchange ->
            val bytes = RSS.trimIndent().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/rss+xml; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun newsFeedIsPublishedFromRssItems() = runBlocking {
        val client = OkHttpClient()
        val feedUrl = "http://127.0.0.1:${server.address.port}/news/search?q=news&format=rss"
        // The fresh loader returns null, and the test expects the fallback result. In the internet
        // loader, a null from readBoundedInternetNewsXml becomes an empty string for the parser,
        // and copy runs only when a snapshot was built.
        val repository = NewsRepository(
            freshNewsLoader = { null },
            tokenStore = tokenStore,
            internetNewsLoader = { interests, receivedAtMillis ->
                val xml = client.newCall(Request.Builder().url(feedUrl).build()).execute().use { response ->
                    readBoundedInternetNewsXml(response.body)
                }
                newsFeedSnapshotFromSources(parseInternetNewsRss(xml.orEmpty()), interests, receivedAtMillis)
                    ?.copy(provenance = NewsFeedProvenance.INTERNET_FALLBACK)
            },
        )

        val result = repository.refresh(listOf("finance", "travel"), session)

        assertTrue(result.toString(), result is NewsFeedResult.Success)
        val snapshot = (result as NewsFeedResult.Success).snapshot
        assertEquals(NewsFeedProvenance.INTERNET_FALLBACK, snapshot.provenance)
        // Interests go in as finance, travel and come back as travel, finance, so snapshot
        // building is expected to reorder them.
        assertEquals(listOf("travel", "finance"), snapshot.requestedInterests)
        // The plain-http item is dropped; the Bing link resolves to the publisher's address.
        assertEquals(
            listOf("https://www.interfax.ru/business/1000001", "https://tass.ru/ekonomika/2000002"),
            snapshot.stories.map { it.url },
        )
        // The first story's description is expected to lose its escaped bold markup and become
        // plain text.
        val first = snapshot.stories.first()
        assertEquals("ЦБ сохранил ключевую ставку", first.title)
        assertEquals("Интерфакс", first.source)
        assertEquals("Совет директоров принял решение.", first.summary)
        // The second item has no source element, so its source is expected to fall back to the
        // link's host.
        assertEquals("tass.ru", snapshot.stories[1].source)
        // The refreshed snapshot is expected to be cached under the same interests and session.
        assertEquals(snapshot, repository.cachedSnapshot(listOf("finance", "travel"), session))
    }

    @Test
    fun anXhtmlPageIsReadAsAnArticleAndForItsPreview() {
        val url = "https://www.interfax.ru/business/1000001".toHttpUrl()
        // Builds a new Response for each call, since a response body can be read only once and
        // each reader consumes one.
        fun xhtml() = Response.Builder().request(Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1)
            .code(200).message("OK")
            .body("<html><head><title>Ставка</title></head><body></body></html>".toResponseBody("application/xhtml+xml".toMediaType()))
            .build()

        // An XHTML content type is expected to be accepted like HTML by both readers.
        assertEquals("Ставка", readBoundedArticleDocument(xhtml(), url).title())
        assertTrue(readBoundedNewsPreviewHtml(xhtml()).orEmpty().contains("<title>Ставка</title>"))
    }

    private companion object {
        /**
         * Three items. The first wraps the publisher address in a redirect link's url parameter
         * and carries a source element. The second has a direct https link and no source. The
         * third has a plain-http link and is expected to be dropped.
         */
        const val RSS = """
            <?xml version="1.0" encoding="utf-8"?>
            <rss version="2.0" xmlns:News="https://www.bing.com/news/search?q=news&amp;format=rss">
            <channel>
            <title>news - Bing News</title>
            <item>
              <title>ЦБ сохранил ключевую ставку</title>
              <link>https://www.bing.com/news/apiclick.aspx?ref=FexRss&amp;aid=&amp;url=https%3a%2f%2fwww.interfax.ru%2fbusiness%2f1000001&amp;c=1</link>
              <description>&lt;b&gt;Совет директоров&lt;/b&gt; принял решение.</description>
              <pubDate>Wed, 16 Dec 2026 07:00:00 GMT</pubDate>
              <News:Source>Интерфакс</News:Source>
              <News:Image>https://www.interfax.ru/ftproot/photos/1000001.jpg</News:Image>
            </item>
            <item>
              <title>Рубль укрепился к доллару</title>
              <link>https://tass.ru/ekonomika/2000002</link>
              <description>Курс на торгах.</description>
              <pubDate>Wed, 16 Dec 2026 06:30:00 GMT</pubDate>
            </item>
            <item>
              <title>Старая новость без шифрования</title>
              <link>http://example.ru/news/3000003</link>
            </item>
            </channel>
            </rss>
        """
    }
}
