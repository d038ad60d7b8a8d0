/*
 * Fetches current weather and today's forecast for a city from the Open-Meteo geocoding and
 * forecast services, and suggests matching city names while the user types. current() first tries
 * a single in-memory snapshot, then geocodes the city, requests a forecast for the returned
 * coordinates, and maps the raw JSON into a WeatherSnapshot. If a load fails, the last snapshot
 * for the same city is returned with isStale set; otherwise the error is rethrown. Every HTTP call
 * goes through execute(), which checks the status and body before Gson parses the response.
 */
package com.fentatro.app.data.weather

import com.google.gson.Gson
import java.time.Instant
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class WeatherRepository @Inject constructor(
    @Named("weatherOkHttp") private val client: OkHttpClient,
    private val gson: Gson,
) {
    /**
     * Holds one snapshot for whichever city was loaded last. The field is read and written without
     * a lock, so concurrent calls can each load, and the last success stays cached.
     */
    @Volatile
    private var cached: WeatherSnapshot? = null

    suspend fun current(city: String, forceRefresh: Boolean = false): WeatherSnapshot = withContext(Dispatchers.IO) {
        val normalizedCity = city.trim()
        require(normalizedCity.length >= 2) { "Укажите город в профиле" }
        // The field is copied once so the checks below all look at the same snapshot.
        val existing = cached
        // A snapshot is reused for 900 seconds (15 × 60); one fetched at 12:00:00 is served until
        // just before 12:15:00, unless forceRefresh is set or the city differs ignoring case.
        if (
            existing != null &&
            !forceRefresh &&
            existing.city.equals(normalizedCity, ignoreCase = true) &&
            existing.fetchedAt.plusSeconds(CACHE_TTL_SECONDS).isAfter(Instant.now())
        ) {
            return@withContext existing
        }
        val load = runCatching { loadFromInternet(normalizedCity) }
        // Only a successful load replaces the cache, so a failure keeps the older snapshot
        // available for the fallback below.
        load.onSuccess { cached = it }
        load.getOrElse { error ->
            // On failure, fall back to the last snapshot for the same city, marked as stale.
            val stale = cached
            if (stale != null && stale.city.equals(normalizedCity, ignoreCase = true)) {
                return@withContext stale.copy(isStale = true)
            }
            throw error
        }
    }

    suspend fun suggestCities(query: String): List<CitySuggestion> = withContext(Dispatchers.IO) {
        val normalizedQuery = query.trim()
        // Queries under two characters return an empty list without a network call.
        if (normalizedQuery.length < 2) return@withContext emptyList()
        val url = GEOCODING_URL.toHttpUrl().newBuilder()
            .addQueryParameter("name", normalizedQuery)
            .addQueryParameter("count", CITY_SUGGESTION_LIMIT.toString())
            .addQueryParameter("language", "ru")
            .addQueryParameter("format", "json")
            .build()
        val response = execute(url.toString(), GeocodingResponse::class.java)
        // Blank names are dropped after trimming, and duplicates are removed by lowercased
        // displayText, keeping the first entry in service order.
        response.results.orEmpty()
            .map { result -> CitySuggestion(result.name.trim(), result.region, result.country) }
            .filter { it.name.isNotBlank() }
            .distinctBy { it.displayText.lowercase() }
    }

    fun clearCache() {
        cached = null
    }

    private fun loadFromInternet(city: String): WeatherSnapshot {
        val geocoding = geocode(city)
        val forecast = forecast(geocoding.latitude, geocoding.longitude)
        // requireNotNull throws IllegalArgumentException when a section is missing, and current()
        // handles that the same way as a network failure.
        val current = requireNotNull(forecast.current) { "Погодный сервис не вернул текущие данные" }
        val daily = requireNotNull(forecast.daily) { "Погодный сервис не вернул прогноз на сегодня" }
        // Uses the current weather code when present and falls back to today's daily code; null
        // ends up as UNKNOWN.
        val weatherCode = current.weatherCode ?: daily.weatherCode?.firstOrNull()
        val visual = weatherVisual(weatherCode)
        return WeatherSnapshot(
            city = geocoding.name.ifBlank { city },
            country = geocoding.country,
            temperatureC = roundTemperature(requireNotNull(current.temperature)),
            apparentTemperatureC = roundTemperature(requireNotNull(current.apparentTemperature)),
            minimumC = roundTemperature(requireNotNull(daily.temperatureMin?.firstOrNull())),
            maximumC = roundTemperature(requireNotNull(daily.temperatureMax?.firstOrNull())),
            precipitationProbability = daily.precipitationProbabilityMax?.firstOrNull(),
            windSpeedKmh = roundTemperature(requireNotNull(current.windSpeed)),
            visual = visual,
            summary = weatherSummary(visual),
            isDay = requireNotNull(current.isDay) != 0,
            fetchedAt = Instant.now(),
        )
    }

    private fun geocode(city: String): GeocodingResult {
        val url = GEOCODING_URL.toHttpUrl().newBuilder()
            .addQueryParameter("name", city)
            .addQueryParameter("count", "1")
            .addQueryParameter("language", "ru")
            .addQueryParameter("format", "json")
            .build()
        val response = execute(url.toString(), GeocodingResponse::class.java)
        // Only the top geocoding match is used, because count is 1.
        return response.results.orEmpty().firstOrNull() ?: error("Город «$city» не найден")
    }

    private fun forecast(latitude: Double, longitude: Double): ForecastResponse {
        val url = FORECAST_URL.toHttpUrl().newBuilder()
            .addQueryParameter("latitude", latitude.toString())
            .addQueryParameter("longitude", longitude.toString())
            .addQueryParameter(
                "current",
                "temperature_2m,apparent_temperature,weather_code,is_day,wind_speed_10m",
            )
            .addQueryParameter(
                "daily",
                "weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max",
            )
            .addQueryParameter("timezone", "auto")
            .addQueryParameter("forecast_days", "1")
            .build()
        return execute(url.toString(), ForecastResponse::class.java)
    }

    private fun <T> execute(url: String, type: Class<T>): T {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "Fentatro-Android/0.2.9")
            .build()
        // use closes the response on every path, including the early error() throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Погодный сервис недоступен (${response.code})")
            val body = response.body?.string().orEmpty()
            if (body.isBlank()) error("Погодный сервис вернул пустой ответ")
            return gson.fromJson(body, type)
        }
    }

    companion object {
        private const val GEOCODING_URL = "https://geocoding-api.open-meteo.com/v1/search"
        private const val FORECAST_URL = "https://api.open-meteo.com/v1/forecast"
        private const val CACHE_TTL_SECONDS = 15 * 60L
        private const val CITY_SUGGESTION_LIMIT = 6
    }
}

/**
 * Groups the service's numeric weather codes into visual categories; any unlisted code or null
 * maps to UNKNOWN.
 */
fun weatherVisual(code: Int?): WeatherVisual = when (code) {
    0 -> WeatherVisual.CLEAR
    1, 2 -> WeatherVisual.PARTLY_CLOUDY
    3 -> WeatherVisual.CLOUDY
    45, 48 -> WeatherVisual.FOG
    51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82 -> WeatherVisual.RAIN
    71, 73, 75, 77, 85, 86 -> WeatherVisual.SNOW
    95, 96, 99 -> WeatherVisual.THUNDERSTORM
    else -> WeatherVisual.UNKNOWN
}

/**
 * The when has no else branch, so each new WeatherVisual case must be given a summary here before
 * the code compiles.
 */
fun weatherSummary(visual: WeatherVisual): String = when (visual) {
    WeatherVisual.CLEAR -> "Ясно"
    WeatherVisual.PARTLY_CLOUDY -> "Переменная облачность"
    WeatherVisual.CLOUDY -> "Облачно"
    WeatherVisual.FOG -> "Туман"
    WeatherVisual.RAIN -> "Дождь"
    WeatherVisual.SNOW -> "Снег"
    WeatherVisual.THUNDERSTORM -> "Гроза"
    WeatherVisual.UNKNOWN -> "Погода сейчас"
}

/**
 * kotlin.math.round rounds halves to the even neighbour, so 2.5 becomes 2 and 3.5 becomes 4; it is
 * also used for wind speed.
 */
private fun roundTemperature(value: Double): Int = kotlin.math.round(value).toInt()
