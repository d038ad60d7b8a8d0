/*
 * Turns appearance preferences into the WidgetPalette that widget views use. Stored strings are
 * decoded into a WidgetThemeSelection with fallbacks. The base theme is resolved against the
 * system's night mode, and the colors come from resolveErmColors while the drawables are picked by
 * base theme and accent. widgetPalette is the Context-facing entry point: it reads night mode and
 * the stored selection, then delegates to resolveWidgetPalette.
 */
package com.fentatro.app.widget

import android.content.Context
import androidx.compose.ui.graphics.toArgb
import com.fentatro.app.R
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.ui.theme.resolveErmColors

/** Builds the widget theme selection from the app's appearance preferences. */
fun widgetThemeSelection(appearance: AppearancePreferences): WidgetThemeSelection =
    WidgetThemeSelection(appearance.baseTheme, appearance.accentMode, appearance.followsSystemTheme)

/**
 * Each stored value falls back on its own when fromStorage returns null, for example from a
 * missing or unrecognized string. An unreadable accent with a valid theme keeps that theme and
 * uses CORAL.
 */
fun decodeWidgetThemeSelection(
    storedBaseTheme: String?,
    storedAccentMode: String?,
    followsSystemTheme: Boolean,
): WidgetThemeSelection = WidgetThemeSelection(
    baseTheme = BaseTheme.fromStorage(storedBaseTheme) ?: BaseTheme.CLASSIC,
    accentMode = AccentMode.fromStorage(storedAccentMode) ?: AccentMode.CORAL,
    followsSystemTheme = followsSystemTheme,
)

fun resolveWidgetPalette(
    selection: WidgetThemeSelection,
    systemDark: Boolean,
): WidgetPalette {
    // The resolved theme, not the raw selection, drives both the colors and the drawable choices,
    // so they always match. Muted text and icons share inkSoft.
    val baseTheme = selection.resolvedBaseTheme(systemDark)
    val colors = resolveErmColors(baseTheme, selection.accentMode)
    return WidgetPalette(
        baseTheme = baseTheme,
        accentMode = selection.accentMode,
        backgroundResource = widgetBackgroundResource(baseTheme),
        panelResource = widgetPanelResource(baseTheme),
        accentResource = widgetAccentResource(baseTheme, selection.accentMode),
        textColor = colors.ink.toArgb(),
        mutedColor = colors.inkSoft.toArgb(),
        iconColor = colors.inkSoft.toArgb(),
        accentColor = colors.accentForeground.toArgb(),
        onAccentColor = colors.onPrimary.toArgb(),
    )
}

fun widgetPalette(context: Context): WidgetPalette {
    // Only the night bits of uiMode are compared, and only NIGHT_YES counts as dark, so an
    // undefined night mode is treated as light.
    val systemDark = context.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    return resolveWidgetPalette(WidgetThemeStore.load(context), systemDark)
}

/**
 * This when has no else branch, so a new BaseTheme value will not compile until it is mapped here.
 * The same holds for the two functions below.
 */
private fun widgetBackgroundResource(baseTheme: BaseTheme): Int = when (baseTheme) {
    BaseTheme.DARK -> R.drawable.widget_background_dark
    BaseTheme.CLASSIC -> R.drawable.widget_background_classic
    BaseTheme.WHITE -> R.drawable.widget_background_white
}

private fun widgetPanelResource(baseTheme: BaseTheme): Int = when (baseTheme) {
    BaseTheme.DARK -> R.drawable.widget_panel_dark
    BaseTheme.CLASSIC -> R.drawable.widget_panel_classic
    BaseTheme.WHITE -> R.drawable.widget_panel_white
}

/**
 * There are 3 base themes and 6 accents, giving 18 accent drawables; every pair maps to its own
 * resource.
 */
private fun widgetAccentResource(baseTheme: BaseTheme, accentMode: AccentMode): Int =
    when (baseTheme) {
        BaseTheme.DARK -> when (accentMode) {
            AccentMode.CORAL -> R.drawable.widget_accent_dark_coral
            AccentMode.IRIS -> R.drawable.widget_accent_dark_iris
            AccentMode.OCEAN -> R.drawable.widget_accent_dark_ocean
            AccentMode.LAGOON -> R.drawable.widget_accent_dark_lagoon
            AccentMode.AMBER -> R.drawable.widget_accent_dark_amber
            AccentMode.BERRY -> R.drawable.widget_accent_dark_berry
        }
        BaseTheme.CLASSIC -> when (accentMode) {
            AccentMode.CORAL -> R.drawable.widget_accent_classic_coral
            AccentMode.IRIS -> R.drawable.widget_accent_classic_iris
            AccentMode.OCEAN -> R.drawable.widget_accent_classic_ocean
            AccentMode.LAGOON -> R.drawable.widget_accent_classic_lagoon
            AccentMode.AMBER -> R.drawable.widget_accent_classic_amber
            AccentMode.BERRY -> R.drawable.widget_accent_classic_berry
        }
        BaseTheme.WHITE -> when (accentMode) {
            AccentMode.CORAL -> R.drawable.widget_accent_white_coral
            AccentMode.IRIS -> R.drawable.widget_accent_white_iris
            AccentMode.OCEAN -> R.drawable.widget_accent_white_ocean
            AccentMode.LAGOON -> R.drawable.widget_accent_white_lagoon
            AccentMode.AMBER -> R.drawable.widget_accent_white_amber
            AccentMode.BERRY -> R.drawable.widget_accent_white_berry
        }
    }
