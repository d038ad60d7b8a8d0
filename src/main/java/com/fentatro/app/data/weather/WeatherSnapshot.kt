/*
 * Holds one weather reading for a city as an immutable value, with temperatures in whole Celsius
 * and wind speed in whole km/h.
 */
package com.fentatro.app.data.weather

import java.time.Instant

/**
 * Country and precipitation probability may be null, and isStale is false unless a caller passes
 * it.
 */
data class WeatherSnapshot(
    val city: String,
    val country: String?,
    val temperatureC: Int,
    val apparentTemperatureC: Int,
    val minimumC: Int,
    val maximumC: Int,
    val precipitationProbability: Int?,
    val windSpeedKmh: Int,
    val visual: WeatherVisual,
    val summary: String,
    val isDay: Boolean,
    val fetchedAt: Instant,
    val isStale: Boolean = false,
)
