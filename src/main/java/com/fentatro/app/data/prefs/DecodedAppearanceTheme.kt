package com.fentatro.app.data.prefs

/**
 * Groups a base theme, an accent mode and the system-theme flag.
 */
data class DecodedAppearanceTheme(
    val baseTheme: BaseTheme,
    val accentMode: AccentMode,
    val followsSystemTheme: Boolean,
)
