package com.fentatro.app.data.weather

/**
 * A geocoded city offered while the user types; region and country may be missing.
 */
data class CitySuggestion(
    val name: String,
    val region: String?,
    val country: String?,
) {
    /** Name, region and country joined with commas, skipping blanks and repeats, e.g. "Москва, Россия". */
    val displayText: String
        get() = listOfNotNull(name, region, country)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(", ")
}
