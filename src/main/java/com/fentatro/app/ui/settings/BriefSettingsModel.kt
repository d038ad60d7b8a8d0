/*
 * Holds the user's brief settings with defaults for every field, repairs bad values in
 * normalized(), and maps the result to a BriefSettingsDto in toDto().
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.api.BriefSettingsDto

data class BriefSettingsModel(
    val axes: List<String> = emptyList(),
    val profession: String = "base",
    val themes: List<String> = emptyList(),
    val morningTime: String = "07:00",
    val morningEnabled: Boolean = false,
    val eveningTime: String = "21:00",
    val eveningEnabled: Boolean = false,
    val jitterWindow: Int = 30,
    val userTz: String = "Europe/Moscow",
) {
    /**
     * Trimming happens before distinct, so " news" and "news" collapse into one theme. Axes and
     * themes keep their order before being cut to 3 and 20. Jitter is clamped, so 200 becomes 180
     * and -5 becomes 0. Times that fail isValidBriefTime revert to their defaults, and the enabled
     * flags pass through unchanged.
     */
    fun normalized(): BriefSettingsModel =
        copy(
            axes = axes
                .filter { id -> InterestAxisOptions.any { it.id == id } }
                .take(3),
            profession = profession.takeIf { id -> ProfessionOptions.any { it.id == id } } ?: "base",
            themes = themes
                .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
                .distinct()
                .take(20),
            morningTime = morningTime.takeIf(::isValidBriefTime) ?: "07:00",
            eveningTime = eveningTime.takeIf(::isValidBriefTime) ?: "21:00",
            jitterWindow = jitterWindow.coerceIn(0, 180),
            userTz = userTz.ifBlank { "Europe/Moscow" },
        )

    /**
     * Copies every field as it stands, with no checks, so callers wanting bounded values should
     * call normalized() first.
     */
    fun toDto(): BriefSettingsDto =
        BriefSettingsDto(
            axes = axes,
            profession = profession,
            themes = themes,
            morningTime = morningTime,
            morningEnabled = morningEnabled,
            eveningTime = eveningTime,
            eveningEnabled = eveningEnabled,
            jitterWindow = jitterWindow,
            userTz = userTz,
        )
}
