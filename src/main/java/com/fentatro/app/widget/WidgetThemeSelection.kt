/*
 * Holds a widget theme choice and works out which base theme to draw, given whether the system is
 * currently dark.
 */
package com.fentatro.app.widget

import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.BaseTheme

data class WidgetThemeSelection(
    val baseTheme: BaseTheme,
    val accentMode: AccentMode,
    val followsSystemTheme: Boolean,
) {
    fun resolvedBaseTheme(systemDark: Boolean): BaseTheme =
        if (followsSystemTheme) {
            // When following the system, the stored baseTheme is ignored.
            if (systemDark) BaseTheme.DARK else BaseTheme.WHITE
        } else {
            baseTheme
        }
}
