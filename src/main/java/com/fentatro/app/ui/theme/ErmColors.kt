/*
 * Defines the app's colour palette as an immutable data class. The constructor slots hold the
 * resolved colours, and the body properties are getters that each return one slot. Those aliases
 * store nothing, so they always follow the slot they name. The dark flag is computed from bg's
 * relative luminance: a pure white bg gives 1.0, so dark is false, and a pure black bg gives 0.0,
 * so dark is true.
 */
package com.fentatro.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * The app palette that [LocalErmColors] provides. The constructor slots are the ones
 * [resolveErmColors] fills; the properties in the body are the role names the screens read, each
 * an alias of one slot.
 */
@Immutable
data class ErmColors(
    val base: Color,
    val surface: Color,
    val onBase: Color,
    val onSurface: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val brand: Color,
    val accentText: Color,
    val iconTint: Color,
    val fgWhite: Color,
    val fgDim: Color,
    val fgMute: Color,
    val border: Color,
    val paperHi: Color,
    val scrim: Color,
    val bg: Color,
    val bgAlt: Color,
    val paper: Color,
    val card: Color,
    val chip: Color,
    val chipSoft: Color,
    val surface1: Color,
    val surface2: Color,
    val ink: Color,
    val inkSoft: Color,
    val inkMute: Color,
    val inkDim: Color,
    val line: Color,
    val lineHi: Color,
    val accentDeep: Color,
    val accentSoft18: Color,
    val accentSoft16: Color,
    val accentSoft38: Color,
    val glow: Color,
    val statusUp: Color,
    val statusDown: Color,
    val statusWarn: Color,
    val statusInfo: Color,
    val ringsMove: Color,
    val ringsExerciseAmber: Color,
    val ringsStand: Color,
    val ringsTrack: Color,
    val ringsCream: Color,
    val ringsCreamMuted: Color,
    val ringsPanelBg: Color,
    val ringsPanelSoft: Color,
    val ringsBg: Color,
    val ringsInk: Color,
    val ringsInkMute: Color,
    val accentBright: Color,
    val ringsPanelBorder: Color,
    val ringsCtaBrown: Color,
    val ringsCenterLabel: Color,
) {
    /**
     * The aliases are body getters, not constructor parameters, so they take no part in equals,
     * hashCode, toString or copy. For example, copy(accent = x) changes primary as well.
     */
    val primary: Color get() = accent
    val onPrimary: Color get() = onAccent
    val accentForeground: Color get() = accentText
    val accentIcon: Color get() = iconTint
    val accentLine: Color get() = accentSoft38
    val accentChip: Color get() = accentSoft16
    val accentLight: Color get() = accentBright
    /**
     * The plain colour names map onto the status slots: red reads statusDown and green reads
     * statusUp.
     */
    val red: Color get() = statusDown
    val green: Color get() = statusUp
    val yellow: Color get() = statusWarn
    val blue: Color get() = statusInfo
    val ringsOrange: Color get() = ringsMove
    val ringsAmber: Color get() = ringsExerciseAmber
    val ringsGreen: Color get() = ringsStand
    /**
     * text and textPrimary both return ink, so they always match.
     */
    val text: Color get() = ink
    val textPrimary: Color get() = ink
    val textSecondary: Color get() = inkSoft
    val muted: Color get() = inkMute
    val cardBorder: Color get() = line

    /** True for the dark and classic bases, false for white. */
    val dark: Boolean get() = bg.luminance() < 0.5f
}
