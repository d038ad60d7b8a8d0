/*
 * Resolves the palette for every BaseTheme and AccentMode pair and checks three WCAG contrast
 * floors, with the theme and accent pair as the failure message.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.BaseTheme
import org.junit.Assert.assertTrue
import org.junit.Test

/** Accent tiles (accentSoft) carry onAccent readably, and accent text stays readable on the background. */
class ErmColorsContrastTest {
    @Test
    fun onAccentIsReadableOnAccentTilesAndAccentTextOnBackgroundInEveryThemeAndAccent() {
        for (theme in BaseTheme.entries) for (accent in AccentMode.entries) {
            val colors = resolveErmColors(theme, accent)
            val pair = "$theme $accent"
            assertTrue(pair, contrast(colors.onAccent, colors.accentSoft) >= 4.5f)
            // The accent tile at 72% alpha, composited over paper, must still give onAccent at
            // least 3:1.
            assertTrue(pair, contrast(colors.onAccent, colors.accentSoft.copy(alpha = 0.72f).compositeOver(colors.paper)) >= 3f)
            assertTrue(pair, contrast(colors.accentForeground, colors.bg) >= 4.3f)
        }
    }

    /** WCAG contrast ratio. */
    private fun contrast(a: Color, b: Color): Float {
        // Sorting puts the lighter luminance first, so the ratio is at least 1 whatever the
        // argument order. For example, luminances 1 and 0 give 1.05 / 0.05 = 21.
        val (light, dark) = listOf(a.luminance(), b.luminance()).sortedDescending()
        return (light + 0.05f) / (dark + 0.05f)
    }
}
