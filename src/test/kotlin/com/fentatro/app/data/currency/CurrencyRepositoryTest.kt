/*
 * Serves a fixed windows-1251 XML rate sheet from a loopback HttpServer. An OkHttp interceptor
 * sends CurrencyRepository there by rewriting scheme, host and port. The test checks the requested
 * path, the parsed date, the rates map and a cross-rate conversion. The clock given to the
 * repository is fixed, so fetchedAt is known in advance.
 */
package com.fentatro.app.data.currency

import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** CurrencyRepository against a local server that answers like the Bank of Russia's XML_daily.asp. */
class CurrencyRepositoryTest {
    private lateinit var server: HttpServer
    /**
     * Written by the handler so the test can see which path the repository asked for.
     */
    private var requestedPath: String? = null

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requestedPath = exchange.requestURI.path
            // Encoded as windows-1251 to match the XML declaration and the Content-Type, so the
            // Cyrillic names come out right only if the parser honours that charset.
            val bytes = CBR_XML.trimIndent().toByteArray(Charset.forName("windows-1251"))
            exchange.responseHeaders.add("Content-Type", "application/xml; charset=windows-1251")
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
    fun ratesAreParsedFromBankOfRussiaXml() = runBlocking {
        val fetchedAt = Instant.parse("2026-12-16T09:00:00Z")
        // The lambda is the repository's clock; with a fixed instant, fetchedAt must equal it and
        // the snapshot must not be stale.
        val repository = CurrencyRepository(localClient(), { fetchedAt })

        val snapshot = repository.current()

        assertEquals("/scripts/XML_daily.asp", requestedPath)
        assertEquals(LocalDate.of(2026, 12, 16), snapshot.effectiveDate)
        assertEquals(fetchedAt, snapshot.fetchedAt)
        assertFalse(snapshot.isStale)
        // RUB comes first even though it is not in the XML, followed by the sheet's order; JPY is
        // absent from the keys.
        assertEquals(listOf("RUB", "USD", "EUR", "KZT"), snapshot.rates.keys.toList())
        // rate() finds usd in lower case too, and compareTo ignores BigDecimal scale, so 78.5
        // matches 78.5000.
        assertEquals(0, BigDecimal("78.5").compareTo(snapshot.rate("usd")!!.rublesPerUnit))
        assertEquals("Доллар США", snapshot.rate("USD")!!.name)
        // KZT has no VunitRate, so the value is divided by the nominal of 100.
        assertEquals(0, BigDecimal("0.152").compareTo(snapshot.rate("KZT")!!.rublesPerUnit))
        // JPY appears in the XML with a VunitRate, yet the snapshot must have no rate for it.
        assertNull(snapshot.rate("JPY"))
        // 100 USD to EUR is 100 × 78.5 / 92 = 85.326086956…, expected here to eight decimal
        // places.
        assertEquals(
            0,
            BigDecimal("85.32608696").compareTo(convertCurrencyAmount(BigDecimal("100"), "USD", "EUR", snapshot)),
        )
    }

    private fun localClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val url = chain.request().url.newBuilder()
                .scheme("http")
                .host("127.0.0.1")
                .port(server.address.port)
                .build()
            // The rewritten URL keeps the path and query of the repository's own request, so
            // requestedPath shows what it would ask the real host.
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
        .build()

    private companion object {
        const val CBR_XML = """
            <?xml version="1.0" encoding="windows-1251"?>
            <ValCurs Date="16.12.2026" name="Foreign Currency Market">
            <Valute ID="R01235"><NumCode>840</NumCode><CharCode>USD</CharCode><Nominal>1</Nominal><Name>Доллар США</Name><Value>78,5000</Value><VunitRate>78,5</VunitRate></Valute>
            <Valute ID="R01239"><NumCode>978</NumCode><CharCode>EUR</CharCode><Nominal>1</Nominal><Name>Евро</Name><Value>92,0000</Value><VunitRate>92</VunitRate></Valute>
            <Valute ID="R01335"><NumCode>398</NumCode><CharCode>KZT</CharCode><Nominal>100</Nominal><Name>Казахстанских тенге</Name><Value>15,2000</Value></Valute>
            <Valute ID="R01820"><NumCode>392</NumCode><CharCode>JPY</CharCode><Nominal>100</Nominal><Name>Японских иен</Name><Value>51,0000</Value><VunitRate>0,51</VunitRate></Valute>
            </ValCurs>
        """
    }
}
