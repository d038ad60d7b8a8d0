/*
 * Drops the cached weather data held by the weather repository.
 */
package com.fentatro.app.data.auth

internal fun LocalAccountDataCleaner.clearWeatherCache() {
    weatherRepository.clearCache()
}
