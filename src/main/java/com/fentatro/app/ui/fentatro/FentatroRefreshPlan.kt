/*
 * Records which data areas to refresh as boolean flags, plus two force flags for weather and
 * currency. Plans combine flag by flag with OR through merge, so merging never clears an area that
 * either plan requested. None and All are ready-made starting points.
 */
package com.fentatro.app.ui.fentatro

data class FentatroRefreshPlan(
    val workspace: Boolean = false,
    val weather: Boolean = false,
    val currency: Boolean = false,
    val news: Boolean = false,
    val calendar: Boolean = false,
    val health: Boolean = false,
    val forceWeather: Boolean = false,
    val forceCurrency: Boolean = false
) {
    /**
     * Ignores both force flags, so a plan with only forceWeather set reports no work.
     */
    val hasWork: Boolean
        get() = workspace || weather || currency || news || calendar || health

    fun merge(other: FentatroRefreshPlan): FentatroRefreshPlan =
        FentatroRefreshPlan(
            workspace = workspace || other.workspace,
            weather = weather || other.weather,
            currency = currency || other.currency,
            news = news || other.news,
            calendar = calendar || other.calendar,
            health = health || other.health,
            forceWeather = forceWeather || other.forceWeather,
            forceCurrency = forceCurrency || other.forceCurrency
        )

    companion object {
        val None = FentatroRefreshPlan()
        // All leaves both force flags false, so refreshing everything does not by itself force
        // weather or currency.
        val All = FentatroRefreshPlan(
            workspace = true,
            weather = true,
            currency = true,
            news = true,
            calendar = true,
            health = true
        )
    }
}
