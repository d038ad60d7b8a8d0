package com.fentatro.app.data.weather

import com.google.gson.annotations.SerializedName

/**
 * Open-Meteo forecast answer for the current and daily variables WeatherRepository asks for.
 * Each daily list holds one value per forecast day.
 */
data class ForecastResponse(
    val current: Current?,
    val daily: Daily?,
) {
    data class Current(
        @SerializedName("temperature_2m") val temperature: Double?,
        @SerializedName("apparent_temperature") val apparentTemperature: Double?,
        @SerializedName("weather_code") val weatherCode: Int?,
        @SerializedName("is_day") val isDay: Int?,
        @SerializedName("wind_speed_10m") val windSpeed: Double?,
    )

    data class Daily(
        @SerializedName("weather_code") val weatherCode: List<Int?>?,
        @SerializedName("temperature_2m_max") val temperatureMax: List<Double?>?,
        @SerializedName("temperature_2m_min") val temperatureMin: List<Double?>?,
        @SerializedName("precipitation_probability_max") val precipitationProbabilityMax: List<Int?>?,
    )
}
