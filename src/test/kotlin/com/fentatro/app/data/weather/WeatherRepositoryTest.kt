/*
 * Tests WeatherRepository against a local HTTP server imitating Open-Meteo's geocoding and
 * forecast endpoints. localClient rewrites each request's scheme, host and port to the local
 * server, so the repository can build its usual URLs. Each handler records its raw query in
 * queries, which lets the test check both the order of calls (search first, forecast second) and
 * the parameters sent. One test checks the parsed current weather; the other checks the display
 * text of city suggestions.
 */
package com.fentatro.app.data.weather

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** WeatherRepository against a local server that answers in Open-Meteo's JSON format. */
class WeatherRepositoryTest {
    private lateinit var server: HttpServer
    /**
     * Raw queries in arrival order, each prefixed with its endpoint. JUnit creates a new instance
     * per test method, so the list starts empty each time.
     */
    private val queries = mutableListOf<String>()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/search") { exchange ->
            queries += "search?" + exchange.requestURI.rawQuery
            exchange.respond(GEOCODING_JSON)
        }
        server.createContext("/v1/forecast") { exchange ->
            queries += "forecast?" + exchange.requestURI.rawQuery
            exchange.respond(FORECAST_JSON)
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    @Test
    fun currentWeatherForCityIsParsedFromOpenMeteo() = runBlocking {
        val repository = WeatherRepository(localClient(), Gson())

        val weather = repository.current("Москва")

        assertEquals("Москва", weather.city)
        assertEquals("Россия", weather.country)
        // Raw values are expected to be rounded to whole numbers: -3.6 → -4, -8.9 → -9, -7.1 → -7,
        // -2.4 → -2, wind 12.6 → 13.
        assertEquals(-4, weather.temperatureC)
        assertEquals(-9, weather.apparentTemperatureC)
        assertEquals(-7, weather.minimumC)
        assertEquals(-2, weather.maximumC)
        assertEquals(40, weather.precipitationProbability)
        assertEquals(13, weather.windSpeedKmh)
        // Weather code 73, present in both current and daily data, is expected to map to snow.
        assertEquals(WeatherVisual.SNOW, weather.visual)
        assertEquals("Снег", weather.summary)
        assertTrue(weather.isDay)
        assertFalse(weather.isStale)
        assertTrue(queries[0].startsWith("search?"))
        assertTrue(queries[0].contains("language=ru"))
        // The forecast request uses the first geocoding result's coordinates exactly as the server
        // returned them.
        assertTrue(queries[1].contains("latitude=55.75222"))
        assertTrue(queries[1].contains("longitude=37.61556"))
        // One forecast day is requested, which matches the single entry in each daily array.
        assertTrue(queries[1].contains("forecast_days=1"))
    }

    @Test
    fun citySuggestionsCarryRegionAndCountry() = runBlocking {
        val repository = WeatherRepository(localClient(), Gson())

        val suggestions = repository.suggestCities("Моск")

        // The first result's region equals the city name and is expected to be omitted; the second
        // result keeps its distinct region.
        assertEquals(listOf("Москва, Россия", "Москва, Пермский край, Россия"), suggestions.map { it.displayText })
    }

    /** Sends every request, whatever its host, to the local server with path and query kept. */
    private fun localClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val url = chain.request().url.newBuilder()
                .scheme("http")
                .host("127.0.0.1")
                .port(server.address.port)
                .build()
            // Only the URL changes; the request's method, headers and body are kept.
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
        .build()

    /**
     * Always answers 200 with a UTF-8 JSON body of known length.
     */
    private fun com.sun.net.httpserver.HttpExchange.respond(body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        /**
         * Two results with the same name in different regions; the second lacks most optional
         * fields.
         */
        const val GEOCODING_JSON = """
            {"results":[
              {"id":524901,"name":"Москва","latitude":55.75222,"longitude":37.61556,"elevation":144.0,
               "feature_code":"PPLC","country_code":"RU","admin1":"Москва","timezone":"Europe/Moscow",
               "population":10381222,"country_id":2017370,"country":"Россия"},
              {"id":524902,"name":"Москва","latitude":58.3,"longitude":56.1,
               "country_code":"RU","admin1":"Пермский край","country":"Россия"}
            ],"generationtime_ms":0.9}
        """

        /**
         * Values carry decimals, so the integer expectations in the first test show the rounding.
         */
        const val FORECAST_JSON = """
            {"latitude":55.75,"longitude":37.625,"generationtime_ms":0.1,"utc_offset_seconds":10800,
             "timezone":"Europe/Moscow","timezone_abbreviation":"MSK","elevation":144.0,
             "current_units":{"time":"iso8601","interval":"seconds","temperature_2m":"°C"},
             "current":{"time":"2026-12-16T12:00","interval":900,"temperature_2m":-3.6,
               "apparent_temperature":-8.9,"weather_code":73,"is_day":1,"wind_speed_10m":12.6},
             "daily_units":{"time":"iso8601","weather_code":"wmo code"},
             "daily":{"time":["2026-12-16"],"weather_code":[73],"temperature_2m_max":[-2.4],
               "temperature_2m_min":[-7.1],"precipitation_probability_max":[40]}}
        """
    }
}
