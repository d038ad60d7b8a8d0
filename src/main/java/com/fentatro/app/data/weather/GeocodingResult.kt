package com.fentatro.app.data.weather

import com.google.gson.annotations.SerializedName

/**
 * One Open-Meteo geocoding match; the region is the first-level administrative area.
 */
data class GeocodingResult(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val country: String?,
    @SerializedName("admin1") val region: String?,
)
