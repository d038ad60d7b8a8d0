package com.fentatro.app.data.weather

/**
 * Open-Meteo geocoding answer; results is absent when nothing matches.
 */
data class GeocodingResponse(
    val results: List<GeocodingResult>?,
)
