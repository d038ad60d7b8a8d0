package com.fentatro.app.widget

import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.BaseTheme

/**
 * Colors are ARGB ints ready for View setters; the three resource fields are drawable ids.
 */
data class WidgetPalette(
    /** Semantic base theme applied to the widget surface. */
    val baseTheme: BaseTheme,
    /** Accent paired with [baseTheme]. */
    val accentMode: AccentMode,
    val backgroundResource: Int,
    val panelResource: Int,
    val accentResource: Int,
    val textColor: Int,
    val mutedColor: Int,
    val iconColor: Int,
    val accentColor: Int,
    val onAccentColor: Int,
)
