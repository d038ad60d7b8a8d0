/*
 * Holds decoded appearance settings and converts them back into a legacy ThemeMode, or into a
 * concrete base theme for the system's dark state.
 */
package com.fentatro.app.data.prefs

data class AppearancePreferences(
    val baseTheme: BaseTheme = BaseTheme.CLASSIC,
    val accentMode: AccentMode = AccentMode.CORAL,
    val followsSystemTheme: Boolean = false,
    val textSizeMode: TextSizeMode = TextSizeMode.NORMAL,
    val interfaceScale: Float = 1f,
    val reduceAnimations: Boolean = false,
) {
    val themeMode: ThemeMode
        get() = when {
            followsSystemTheme -> ThemeMode.SYSTEM
            // Checked in order, so following the system beats the stored base. IRIS yields PEARL
            // only on WHITE; DARK with IRIS still maps to DARK.
            baseTheme == BaseTheme.CLASSIC -> ThemeMode.BROWN
            baseTheme == BaseTheme.DARK -> ThemeMode.DARK
            accentMode == AccentMode.IRIS -> ThemeMode.PEARL
            else -> ThemeMode.LIGHT
        }

    fun resolvedBaseTheme(systemDark: Boolean): BaseTheme = when {
        followsSystemTheme && systemDark -> BaseTheme.DARK
        followsSystemTheme -> BaseTheme.WHITE
        else -> baseTheme
    }
}
