/*
 * Supplies the depth token sets that themed surfaces read through LocalErmDepth, plus a fixed
 * elevation for each surface role. Five private presets hold the values. The ermDepthTokens
 * overloads choose a preset either from a BaseTheme with an accent shadow color or from three
 * theme flags.
 */
package com.fentatro.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.BaseTheme

/**
 * Depth is switched off here: every blend and shadow alpha is zero, and elevationScale is 1.
 */
private val FlatErmDepth = ErmDepthTokens(
    enabled = false,
    pearlStyle = false,
    highlightColor = Color.White,
    shadowColor = Color.Black,
    accentShadowColor = Color.Black,
    surfaceHighlightBlend = 0f,
    surfaceShadeBlend = 0f,
    edgeHighlightBlend = 0f,
    ambientAlpha = 0f,
    spotAlpha = 0f,
    elevationScale = 1f
)

/**
 * The four enabled presets share ambientAlpha 0.18, spotAlpha 0.22 and elevationScale 0.96; they
 * differ in colors and blend strengths.
 */
private val LightErmDepth = ErmDepthTokens(
    enabled = true,
    pearlStyle = false,
    highlightColor = Color.White,
    shadowColor = Color(0xFFAAB0BC),
    accentShadowColor = Color(0xFF8E98AA),
    surfaceHighlightBlend = 0.16f,
    surfaceShadeBlend = 0.025f,
    edgeHighlightBlend = 0.26f,
    ambientAlpha = 0.18f,
    spotAlpha = 0.22f,
    elevationScale = 0.96f
)

private val DarkErmDepth = ErmDepthTokens(
    enabled = true,
    pearlStyle = false,
    highlightColor = Color(0xFFE5E9F2),
    shadowColor = Color(0xFF06070A),
    accentShadowColor = Color(0xFF141A28),
    surfaceHighlightBlend = 0.055f,
    surfaceShadeBlend = 0.085f,
    edgeHighlightBlend = 0.12f,
    ambientAlpha = 0.18f,
    spotAlpha = 0.22f,
    elevationScale = 0.96f
)

private val BrownErmDepth = ErmDepthTokens(
    enabled = true,
    pearlStyle = false,
    highlightColor = Color(0xFFFFF3E8),
    shadowColor = Color(0xFF0E0A08),
    accentShadowColor = Color(0xFF3A2018),
    surfaceHighlightBlend = 0.075f,
    surfaceShadeBlend = 0.080f,
    edgeHighlightBlend = 0.14f,
    ambientAlpha = 0.18f,
    spotAlpha = 0.22f,
    elevationScale = 0.96f
)

/**
 * This is the only preset with pearlStyle set to true, and only the three-flag overload returns
 * it.
 */
private val PearlErmDepth = ErmDepthTokens(
    enabled = true,
    pearlStyle = true,
    highlightColor = Color.White,
    shadowColor = Color(0xFFB9ABC6),
    accentShadowColor = Color(0xFF9A7CAF),
    surfaceHighlightBlend = 0.20f,
    surfaceShadeBlend = 0.020f,
    edgeHighlightBlend = 0.30f,
    ambientAlpha = 0.18f,
    spotAlpha = 0.22f,
    elevationScale = 0.96f
)

/**
 * Falls back to the flat, disabled preset when no value is provided.
 */
val LocalErmDepth: ProvidableCompositionLocal<ErmDepthTokens> = staticCompositionLocalOf { FlatErmDepth }

/**
 * Elevation rises with the role, from 0 dp for Inset to 16 dp for Dialog.
 */
fun ermSurfaceElevation(role: ErmSurfaceDepthRole): Dp = when (role) {
    ErmSurfaceDepthRole.Inset -> 0.dp
    ErmSurfaceDepthRole.Card -> 6.dp
    ErmSurfaceDepthRole.Floating -> 11.dp
    ErmSurfaceDepthRole.Dialog -> 16.dp
}

/**
 * The copy forces pearlStyle to false and swaps in the caller's accent shadow, so DARK yields
 * DarkErmDepth with that shadow color.
 */
fun ermDepthTokens(
    baseTheme: BaseTheme,
    accentShadowColor: Color
): ErmDepthTokens = when (baseTheme) {
    BaseTheme.CLASSIC -> BrownErmDepth
    BaseTheme.DARK -> DarkErmDepth
    BaseTheme.WHITE -> LightErmDepth
}.copy(pearlStyle = false, accentShadowColor = accentShadowColor)

/**
 * Uses the accentDeep of the palette resolved for this theme and accent mode as the accent shadow.
 */
fun ermDepthTokens(
    baseTheme: BaseTheme,
    accentMode: AccentMode
): ErmDepthTokens = ermDepthTokens(
    baseTheme = baseTheme,
    accentShadowColor = resolveErmAccentPalette(baseTheme, accentMode).accentDeep
)

/**
 * The flags are checked in order, so brownTheme wins over pearlTheme and darkTheme, and all three
 * false gives the light preset. The preset's own accent shadow is kept.
 */
fun ermDepthTokens(
    darkTheme: Boolean,
    brownTheme: Boolean,
    pearlTheme: Boolean
): ErmDepthTokens = when {
    brownTheme -> BrownErmDepth
    pearlTheme -> PearlErmDepth
    darkTheme -> DarkErmDepth
    else -> LightErmDepth
}
