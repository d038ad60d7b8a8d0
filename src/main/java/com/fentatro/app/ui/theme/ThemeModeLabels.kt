/*
 * Turns the appearance enums into Russian labels for the settings screen. Each when is used as an
 * expression over an enum with no else branch, so adding a constant fails to compile until it gets
 * a label. The summary for AppearancePreferences combines a resolved base theme with the accent.
 * ThemeMode carries separate short and summary wordings.
 */
package com.fentatro.app.ui.theme

import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.data.prefs.BaseTheme
import com.fentatro.app.data.prefs.TextSizeMode
import com.fentatro.app.data.prefs.ThemeMode

fun BaseTheme.appearanceTitle(): String = when (this) {
    BaseTheme.WHITE -> "Белая"
    BaseTheme.DARK -> "Тёмная"
    BaseTheme.CLASSIC -> "Классическая"
}

fun AccentMode.appearanceTitle(): String = when (this) {
    AccentMode.CORAL -> "Оранжевый"
    AccentMode.IRIS -> "Фиолетовый"
    AccentMode.OCEAN -> "Синий"
    AccentMode.LAGOON -> "Бирюзовый"
    AccentMode.AMBER -> "Жёлтый"
    AccentMode.BERRY -> "Розовый"
}

fun TextSizeMode.appearanceTitle(): String = when (this) {
    TextSizeMode.SMALL -> "Мелкий"
    TextSizeMode.NORMAL -> "Обычный"
    TextSizeMode.LARGE -> "Крупный"
}

/** Короткая подпись текущей темы на экране настроек. */
fun AppearancePreferences.settingsSummaryLabel(systemDark: Boolean): String {
    // The name comes from resolvedBaseTheme with the system dark flag rather than from a stored
    // base theme.
    val base = resolvedBaseTheme(systemDark).appearanceTitle()
    // For example, a WHITE base with CORAL yields "Белая · Оранжевый".
    return "$base · ${accentMode.appearanceTitle()}"
}

fun ThemeMode.appearanceTitle(): String = when (this) {
    // BROWN shares its title string with BaseTheme.CLASSIC.
    ThemeMode.BROWN -> "Классическая"
    ThemeMode.LIGHT -> "Светлая"
    ThemeMode.DARK -> "Тёмная"
    ThemeMode.PEARL -> "Фиолетовая"
    ThemeMode.SYSTEM -> "Как в системе"
}

/**
 * Unlike appearanceTitle, each label here appends the word for theme, and SYSTEM gets a different
 * wording.
 */
fun ThemeMode.settingsSummaryLabel(): String = when (this) {
    ThemeMode.BROWN -> "Классическая тема"
    ThemeMode.LIGHT -> "Светлая тема"
    ThemeMode.DARK -> "Тёмная тема"
    ThemeMode.PEARL -> "Фиолетовая тема"
    ThemeMode.SYSTEM -> "Системная тема"
}
