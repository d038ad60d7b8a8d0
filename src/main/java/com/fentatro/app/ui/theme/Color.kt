/*
 * Defines the app's colour tokens and turns a base theme plus an accent mode into a full ErmColors
 * palette. Flat top-level colours feed three private base palettes (dark, classic, white), either
 * through aliases or as inline values. resolveErmAccentPalette picks an accent, accentDeep, glow
 * and onAccent for each BaseTheme and AccentMode pair, and resolveErmColors copies the matching
 * base palette with those accent-derived fields replaced. Top-level vals in one Kotlin file are
 * initialised in source order, so the base palettes must stay above the presets that call
 * resolveErmColors. The staticCompositionLocalOf at the end serves the classic-coral preset to any
 * composition that provides nothing else.
 */
package com.fentatro.app.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.BaseTheme

/**
 * Flow tokens are the raw values for the dark base; ErmColors_DarkBase reads most of them through
 * the alias names below rather than directly.
 */
val FlowBg = Color(0xFF0B0E14)
val FlowBgAlt = Color(0xFF111722)
val FlowPaper = Color(0xFF18212E)
val FlowCard = Color(0xFF18212E)
val FlowChip = Color(0xFF202B3A)
val FlowChipSoft = Color(0xFF1E2937)
val FlowSurface1 = Color(0xFF121821)
val FlowSurface2 = Color(0xFF202B3A)
val FlowInk = Color(0xFFF7F9FC)
val FlowInkSoft = Color(0xFFADB6C5)
val FlowInkMute = Color(0xFF8E99AA)
val FlowInkDim = Color(0xFF758196)
val FlowLine = Color(0xFF334155)
val FlowLineHi = Color(0xFF475569)

/**
 * AccentSoft, AccentChip and AccentLine keep Accent's RGB and only change alpha, to 0.18, 0.16 and
 * 0.36.
 */
val Accent = Color(0xFFFF6333)
val AccentDeep = Color(0xFFE34F25)
val AccentSoft = Accent.copy(alpha = 0.18f)
val AccentChip = Accent.copy(alpha = 0.16f)
val AccentLine = Accent.copy(alpha = 0.36f)
val Glow = Color(0xFFFFA47F)

val Green = Color(0xFF3FCB8B)
val Red = Color(0xFFFF6B6F)
val Yellow = Color(0xFFE6BC4D)
val Blue = Color(0xFF3D5AFE)

/**
 * The dark base reads these for its rings fields, but it sets ringsMove from its own inline accent
 * instead.
 */
val RingsOrange = Color(0xFFFF6333)
val RingsAmber = Color(0xFFF0A84B)
val RingsGreen = Color(0xFF69D58A)
val RingsTrack = Color(0xFF334155)
val RingsCream = Color(0xFFF7F9FC)
val RingsCreamMuted = Color(0xFFADB6C5)
val RingsPanelBg = Color(0xFF18212E)
val RingsPanelSoft = Color(0xFF202B3A)
val RingsBg = Color(0xFF0B0E14)
val RingsInk = Color(0xFFF7F9FC)
val RingsInkMute = Color(0xFFADB6C5)
val RingsPanelBorder = Color(0xFF334155)
val RingsCtaBrown = Color(0xFFB46A4B)
val RingsCenterLabel = Color(0xFF8B5C48)

// Legacy aliases over the Flow tokens.
val InkBase = FlowBg
val InkSurface = FlowPaper
val InkElevated = FlowCard
val FgWhite = FlowInk
val FgDim = FlowInkSoft
val FgMute = FlowInkMute
val FgFaint = FlowInkDim
/**
 * VioletAccent is the same colour as Blue, and the dark base's statusInfo uses it.
 */
val VioletAccent = Blue
val CoralAccent = Accent
/**
 * AmberAccent chains to CoralAccent and then Accent, so it holds the Accent colour and not a
 * separate amber value.
 */
val AmberAccent = CoralAccent

/**
 * Dark base palette, read only by resolveErmColors. That function overwrites its accent, onAccent,
 * accentSoft, brand, accentText, iconTint, accentDeep, the three accentSoft alpha fields, glow,
 * ringsMove, accentBright, ringsCtaBrown and ringsCenterLabel, so edits to those fields here never
 * reach a resolved palette. Edit the other fields here.
 */
private val ErmColors_DarkBase = ErmColors(
    base = InkBase,
    surface = InkSurface,
    onBase = FgWhite,
    onSurface = FgWhite,
    accent = Color(0xFFFF7148),
    onAccent = InkBase,
    accentSoft = AmberAccent,
    brand = Color(0xFFFF7148),
    accentText = Color(0xFFFF7148),
    iconTint = Color(0xFFFF7148),
    fgWhite = FgWhite,
    fgDim = FgDim,
    fgMute = FgMute,
    border = FlowLine,
    paperHi = InkElevated,
    scrim = InkSurface,
    bg = InkBase,
    bgAlt = FlowBgAlt,
    paper = InkSurface,
    card = InkElevated,
    chip = FlowChip,
    chipSoft = FlowChipSoft,
    surface1 = FlowSurface1,
    surface2 = FlowSurface2,
    ink = FgWhite,
    inkSoft = FgDim,
    inkMute = FgMute,
    inkDim = FgFaint,
    line = FlowLine,
    lineHi = FlowLineHi,
    accentDeep = AmberAccent,
    accentSoft18 = Color(0xFFFF7148).copy(alpha = 0.18f),
    accentSoft16 = Color(0xFFFF7148).copy(alpha = 0.16f),
    accentSoft38 = Color(0xFFFF7148).copy(alpha = 0.36f),
    glow = Glow,
    statusUp = Green,
    statusDown = Red,
    statusWarn = Yellow,
    statusInfo = VioletAccent,
    ringsMove = Color(0xFFFF7148),
    ringsExerciseAmber = RingsAmber,
    ringsStand = RingsGreen,
    ringsTrack = RingsTrack,
    ringsCream = RingsCream,
    ringsCreamMuted = RingsCreamMuted,
    ringsPanelBg = RingsPanelBg,
    ringsPanelSoft = RingsPanelSoft,
    ringsBg = RingsBg,
    ringsInk = RingsInk,
    ringsInkMute = RingsInkMute,
    accentBright = Color(0xFFFF7148).copy(alpha = 0.72f),
    ringsPanelBorder = RingsPanelBorder,
    ringsCtaBrown = RingsCtaBrown,
    ringsCenterLabel = RingsCenterLabel,
)

/**
 * Classic base palette with all inline values. It is the only base whose accentSoft38 uses alpha
 * 0.38, and resolveErmColors keeps the same split for accentLine.
 */
private val ErmColors_ClassicBase = ErmColors(
    base = Color(0xFF0D0B09),
    surface = Color(0xFF1B1713),
    onBase = Color(0xFFF7F1EB),
    onSurface = Color(0xFFF7F1EB),
    accent = Color(0xFFFF6333),
    onAccent = Color(0xFF0D0B09),
    accentSoft = Color(0xFFFF8A62),
    brand = Color(0xFFFF6333),
    accentText = Color(0xFFFF6333),
    iconTint = Color(0xFFFF6333),
    fgWhite = Color(0xFFF7F1EB),
    fgDim = Color(0xFFC7BDB4),
    fgMute = Color(0xFFA79A8F),
    border = Color(0xFF463B32),
    paperHi = Color(0xFF211C17),
    scrim = Color(0xFF1B1713),
    bg = Color(0xFF0D0B09),
    bgAlt = Color(0xFF14110E),
    paper = Color(0xFF1B1713),
    card = Color(0xFF211C17),
    chip = Color(0xFF2A231D),
    chipSoft = Color(0xFF251F1A),
    surface1 = Color(0xFF16120F),
    surface2 = Color(0xFF2A231D),
    ink = Color(0xFFF7F1EB),
    inkSoft = Color(0xFFC7BDB4),
    inkMute = Color(0xFFA79A8F),
    inkDim = Color(0xFF897C71),
    line = Color(0xFF463B32),
    lineHi = Color(0xFF5C4C40),
    accentDeep = Color(0xFFD94D26),
    accentSoft18 = Color(0xFFFF6333).copy(alpha = 0.18f),
    accentSoft16 = Color(0xFFFF6333).copy(alpha = 0.16f),
    accentSoft38 = Color(0xFFFF6333).copy(alpha = 0.38f),
    glow = Color(0xFFFFA47F),
    statusUp = Color(0xFF56C98F),
    statusDown = Color(0xFFFF706B),
    statusWarn = Color(0xFFE8B95B),
    statusInfo = Color(0xFF7D91FF),
    ringsMove = Color(0xFFFF6333),
    ringsExerciseAmber = Color(0xFFE5A34F),
    ringsStand = Color(0xFF69D58A),
    ringsTrack = Color(0xFF463B32),
    ringsCream = Color(0xFFF7F1EB),
    ringsCreamMuted = Color(0xFFC7BDB4),
    ringsPanelBg = Color(0xFF211C17),
    ringsPanelSoft = Color(0xFF2A231D),
    ringsBg = Color(0xFF0D0B09),
    ringsInk = Color(0xFFF7F1EB),
    ringsInkMute = Color(0xFFA79A8F),
    accentBright = Color(0xFFFF8058),
    ringsPanelBorder = Color(0xFF463B32),
    ringsCtaBrown = Color(0xFFB46A4B),
    ringsCenterLabel = Color(0xFFA46A50),
)

/**
 * White base palette. The softer text tokens (fgDim, inkSoft, fgMute, inkMute, inkDim) reuse ink's
 * RGB with a smaller alpha byte, so they blend with whichever light surface is under them.
 */
private val ErmColors_WhiteBase = ErmColors(
    base = Color(0xFFF5F1E9),
    surface = Color(0xFFFFFCF6),
    onBase = Color(0xFF211B16),
    onSurface = Color(0xFF211B16),
    accent = Color(0xFFFF6B2E),
    onAccent = Color(0xFF211B16),
    accentSoft = Color(0xFFE25822),
    brand = Color(0xFFFF6B2E),
    accentText = Color(0xFF211B16),
    iconTint = Color(0xFF211B16),
    fgWhite = Color(0xFF211B16),
    fgDim = Color(0xD6211B16),
    fgMute = Color(0xA8211B16),
    border = Color(0xFFD9E0EA),
    paperHi = Color(0xFFFFF9EF),
    scrim = Color(0xFFFFFCF6),
    bg = Color(0xFFF5F1E9),
    bgAlt = Color(0xFFEEE8DD),
    paper = Color(0xFFFFFCF6),
    card = Color(0xFFFFF9EF),
    chip = Color(0xFFE9E0D3),
    chipSoft = Color(0xFFF1E9DD),
    surface1 = Color(0xFFF8F1E6),
    surface2 = Color(0xFFEFE4D5),
    ink = Color(0xFF211B16),
    inkSoft = Color(0xD6211B16),
    inkMute = Color(0xA8211B16),
    inkDim = Color(0x7A211B16),
    line = Color(0xFFD9E0EA),
    lineHi = Color(0xFFC4CEDB),
    accentDeep = Color(0xFFE25822),
    accentSoft18 = Color(0x2EFF6B2E),
    accentSoft16 = Color(0x29FF6B2E),
    accentSoft38 = Color(0xFFFF6B2E).copy(alpha = 0.36f),
    glow = Color(0xFFFFA47F),
    statusUp = Color(0xFF3A6E49),
    statusDown = Color(0xFFAD3B2E),
    statusWarn = Color(0xFF7A6000),
    statusInfo = Color(0xFF41658C),
    ringsMove = Color(0xFFFF6B2E),
    ringsExerciseAmber = Color(0xFFD68A2E),
    ringsStand = Color(0xFF3A6E49),
    ringsTrack = Color(0xFFD9E0EA),
    ringsCream = Color(0xFFFFFCF6),
    ringsCreamMuted = Color(0xD6211B16),
    ringsPanelBg = Color(0xFFFFF9EF),
    ringsPanelSoft = Color(0xFFEFE4D5),
    ringsBg = Color(0xFFF5F1E9),
    ringsInk = Color(0xFF211B16),
    ringsInkMute = Color(0xA8211B16),
    accentBright = Color(0xFFE25822),
    ringsPanelBorder = Color(0xFFD9E0EA),
    ringsCtaBrown = Color(0xFF9C5736),
    ringsCenterLabel = Color(0xFF6B4530),
)

/**
 * Returns the accent trio and a matching onAccent. Both nested whens are exhaustive over the
 * enums, so adding a BaseTheme or AccentMode breaks compilation until every branch is filled in.
 */
fun resolveErmAccentPalette(
    baseTheme: BaseTheme,
    accentMode: AccentMode,
): ErmAccentPalette {
    // White with coral is the only pairing that gets the dark ink as onAccent. Other white
    // pairings get Color.White, and classic and dark reuse their own base background colour.
    val onAccent = if (baseTheme == BaseTheme.WHITE && accentMode == AccentMode.CORAL) {
        Color(0xFF211B16)
    } else {
        when (baseTheme) {
            BaseTheme.CLASSIC -> Color(0xFF0D0B09)
            BaseTheme.DARK -> Color(0xFF0B0E14)
            BaseTheme.WHITE -> Color.White
        }
    }
    // accent, accentDeep, glow as ARGB values
    val (accent, accentDeep, glow) = when (baseTheme) {
        // Each Triple holds raw ARGB Longs in the order accent, accentDeep, glow; a swapped
        // position would silently exchange roles.
        BaseTheme.CLASSIC -> when (accentMode) {
            AccentMode.CORAL -> Triple(0xFFFF6333, 0xFFD94D26, 0xFFFFA47F)
            AccentMode.IRIS -> Triple(0xFFBEA0E4, 0xFF956FC0, 0xFFDDC9F3)
            AccentMode.OCEAN -> Triple(0xFF7FA7F2, 0xFF557FCC, 0xFFBAD0FC)
            AccentMode.LAGOON -> Triple(0xFF5BC4AF, 0xFF319B88, 0xFFA5E2D6)
            AccentMode.AMBER -> Triple(0xFFFFE03B, 0xFFC4A800, 0xFFFFF3A8)
            AccentMode.BERRY -> Triple(0xFFEB889B, 0xFFC45F77, 0xFFF4BCC7)
        }
        BaseTheme.DARK -> when (accentMode) {
            AccentMode.CORAL -> Triple(0xFFFF7148, 0xFFE45630, 0xFFFFB092)
            AccentMode.IRIS -> Triple(0xFFB99EEA, 0xFF9272C3, 0xFFDCCBFA)
            AccentMode.OCEAN -> Triple(0xFF7BA4F5, 0xFF557DCE, 0xFFB7CEFF)
            AccentMode.LAGOON -> Triple(0xFF57C8B1, 0xFF2E9E89, 0xFFA0E5D8)
            AccentMode.AMBER -> Triple(0xFFFFE454, 0xFFC7AD00, 0xFFFFF6B3)
            AccentMode.BERRY -> Triple(0xFFEF8CA0, 0xFFC7657B, 0xFFF6BFCA)
        }
        BaseTheme.WHITE -> when (accentMode) {
            AccentMode.CORAL -> Triple(0xFFFF6B2E, 0xFFE25822, 0xFFFF9F7E)
            AccentMode.IRIS -> Triple(0xFF704A8C, 0xFF56356E, 0xFFC9A9D8)
            AccentMode.OCEAN -> Triple(0xFF315FAF, 0xFF244986, 0xFF9FC0F4)
            AccentMode.LAGOON -> Triple(0xFF0A7166, 0xFF07574F, 0xFF82CFC0)
            AccentMode.AMBER -> Triple(0xFF807200, 0xFF615700, 0xFFFFE66D)
            AccentMode.BERRY -> Triple(0xFFA13A59, 0xFF7E2945, 0xFFE6A3B3)
        }
    }
    // The Longs become Colors only here, through Compose's Color(Long) constructor.
    return ErmAccentPalette(
        accent = Color(accent),
        accentDeep = Color(accentDeep),
        glow = Color(glow),
        onAccent = onAccent,
    )
}

/**
 * Starts from the base palette, derives accent-based overrides, and returns a copy of the base
 * with only those fields changed. For DARK with CORAL, brightAccent is 0xFFFF7148 and accentSoft18
 * becomes that colour at alpha 0.18, which is the same value the dark base hard-codes.
 */
fun resolveErmColors(
    baseTheme: BaseTheme,
    accentMode: AccentMode,
): ErmColors {
    val baseColors = when (baseTheme) {
        BaseTheme.CLASSIC -> ErmColors_ClassicBase
        BaseTheme.DARK -> ErmColors_DarkBase
        BaseTheme.WHITE -> ErmColors_WhiteBase
    }
    val accentPalette = resolveErmAccentPalette(baseTheme, accentMode)
    // On the white base, amber gets fixed tones and coral/amber fall back to ink where accent text would be too pale.
    val brightAccent = when {
        // For white with amber, accent and onAccent skip the palette, but brand and accentText
        // still use the palette's amber value, so those fields differ in that combination.
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.AMBER -> Color(0xFFFFD928)
        else -> accentPalette.accent
    }
    val darkAccent = when {
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.AMBER -> Color(0xFF141821)
        else -> accentPalette.onAccent
    }
    // Coral on white stays translucent at alpha 0.18. Other white accents are mixed into the
    // opaque paper colour, 11% of the way toward the accent. Classic and dark keep the alpha form.
    val accentSoft = when {
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.CORAL -> brightAccent.copy(alpha = 0.18f)
        baseTheme == BaseTheme.WHITE -> lerp(baseColors.paper, brightAccent, 0.11f)
        else -> accentPalette.accent.copy(alpha = 0.18f)
    }
    // Works like accentSoft but with weaker mixes: alpha 0.16, or a 3.5% lerp from paper on white.
    val accentBlend16 = when {
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.CORAL -> brightAccent.copy(alpha = 0.16f)
        baseTheme == BaseTheme.WHITE -> lerp(baseColors.paper, brightAccent, 0.035f)
        else -> accentPalette.accent.copy(alpha = 0.16f)
    }
    val accentDeep = accentPalette.accentDeep
    val accent = accentPalette.accent
    // Only white with coral swaps accent text to ink. White with amber keeps the palette accent
    // here, not the fixed brightAccent.
    val inkSoftPalette = when {
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.CORAL -> baseColors.ink
        else -> accentPalette.accent
    }
    // White with amber or with coral draws icons in ink. Every other pairing tints icons with the
    // palette accent.
    val iconTint = when {
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.AMBER -> baseColors.ink
        baseTheme == BaseTheme.WHITE && accentMode == AccentMode.CORAL -> baseColors.ink
        else -> accentPalette.accent
    }
    // The 0.38 and 0.36 alphas match the accentSoft38 values each base palette already holds.
    val accentLine = brightAccent.copy(alpha = if (baseTheme == BaseTheme.CLASSIC) 0.38f else 0.36f)
    // accentBright lies 36% of the way from brightAccent toward glow.
    val accentBright = lerp(brightAccent, accentPalette.glow, 0.36f)
    // Fields not named in this copy, such as surfaces, lines and status colours, pass through from
    // the base palette unchanged.
    return baseColors.copy(
        accent = brightAccent,
        onAccent = darkAccent,
        // onAccent draws on accentSoft; white with amber has a dark onAccent (for its yellow accent), so
        // its accentSoft is the light tint rather than the dark accentDeep.
        accentSoft = if (baseTheme == BaseTheme.WHITE && accentMode == AccentMode.AMBER) accentSoft else accentDeep,
        brand = accent,
        accentText = inkSoftPalette,
        iconTint = iconTint,
        accentDeep = accentDeep,
        accentSoft18 = accentSoft,
        accentSoft16 = accentBlend16,
        accentSoft38 = accentLine,
        glow = accentPalette.glow,
        ringsMove = brightAccent,
        accentBright = accentBright,
        ringsCtaBrown = accentDeep,
        ringsCenterLabel = accentDeep,
    )
}

/** Public presets. */
val ErmColors_Dark: ErmColors = resolveErmColors(
    baseTheme = BaseTheme.DARK,
    accentMode = AccentMode.CORAL,
)

/**
 * These presets run resolveErmColors during top-level initialisation, which reads the private base
 * palettes above. Moving them above those vals would make them read uninitialised fields.
 */
val ErmColors_Brown: ErmColors = resolveErmColors(
    baseTheme = BaseTheme.CLASSIC,
    accentMode = AccentMode.CORAL,
)

val ErmColors_Light: ErmColors = resolveErmColors(
    baseTheme = BaseTheme.WHITE,
    accentMode = AccentMode.CORAL,
)

/**
 * Light and Pearl share the white base and differ only in accent mode, coral against iris.
 */
val ErmColors_Pearl: ErmColors = resolveErmColors(
    baseTheme = BaseTheme.WHITE,
    accentMode = AccentMode.IRIS,
)

/**
 * These lowercase names point to the same instances as the presets above; no new palettes are
 * resolved.
 */
val darkErmColors: ErmColors = ErmColors_Dark
val brownErmColors: ErmColors = ErmColors_Brown
val lightErmColors: ErmColors = ErmColors_Light
val pearlErmColors: ErmColors = ErmColors_Pearl

/** CompositionLocal for the active palette; defaults to the brown (classic) palette. */
val LocalErmColors: ProvidableCompositionLocal<ErmColors> = staticCompositionLocalOf { ErmColors_Brown }
