/*
 * Defines eight fixed weather categories, one of which is UNKNOWN.
 */
package com.fentatro.app.data.weather

enum class WeatherVisual { CLEAR, PARTLY_CLOUDY, CLOUDY, FOG, RAIN, SNOW, THUNDERSTORM, UNKNOWN }
