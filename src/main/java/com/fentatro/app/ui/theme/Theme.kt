/*
 * Builds the app's Compose theme. It resolves an ErmColors palette from the base theme and accent
 * mode, maps that palette onto a Material 3 color scheme, and provides both the palette and depth
 * tokens through composition locals. It then wraps the content in MaterialTheme with
 * VitalikTypography. Only the WHITE base theme produces a light Material scheme; CLASSIC and DARK
 * both get a dark one.
 */
package com.fentatro.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.fentatro.app.data.prefs.AccentMode
import com.fentatro.app.data.prefs.BaseTheme

/**
 * Reads false wherever no provider sits above the caller, and VitalikTheme does not provide it.
 * Being a static local, a changed value recomposes the whole provided subtree rather than only its
 * readers.
 */
val LocalReduceAnimations: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun VitalikTheme(
    baseTheme: BaseTheme = BaseTheme.CLASSIC,
    accentMode: AccentMode = AccentMode.CORAL,
    content: @Composable () -> Unit,
) {
    // The scheme is keyed on the remembered colors object, so it is rebuilt only when the base
    // theme or the accent mode change.
    val colors = remember(baseTheme, accentMode) { resolveErmColors(baseTheme, accentMode) }
    // baseTheme is a key in its own right because it picks between the light and dark builders and
    // feeds the onSecondary choice.
    val materialScheme = remember(baseTheme, colors) { ermMaterialColorScheme(baseTheme, colors) }

    // ermDepthTokens is not wrapped in remember, so it runs again on every recomposition of
    // VitalikTheme.
    CompositionLocalProvider(
        LocalErmColors provides colors,
        LocalErmDepth provides ermDepthTokens(baseTheme, colors.accentDeep),
    ) {
        // Descendants can read the Material scheme through MaterialTheme and the raw palette
        // through LocalErmColors.
        MaterialTheme(
            colorScheme = materialScheme,
            typography = VitalikTypography,
            content = content,
        )
    }
}

// On the white theme an orange primary gets dark ink, any other primary gets paper.
fun ermSecondaryContentColor(baseTheme: BaseTheme, colors: ErmColors): Color = when (baseTheme) {
    // The check compares the full ARGB value exactly, so a primary off by one channel step takes
    // the paper branch. CLASSIC and DARK pass onPrimary through unchanged.
    BaseTheme.WHITE -> if (colors.primary == Color(0xFFFF6B2E)) colors.ink else colors.paper
    else -> colors.onPrimary
}

private fun ermMaterialColorScheme(baseTheme: BaseTheme, colors: ErmColors): ColorScheme {
    // The outer pair's first holds primary with its content color, and its second holds
    // primaryContainer (accentChip) with ink. Both builders read these same pairs.
    val common = (
        colors.primary to colors.onPrimary
        ) to (
        colors.accentChip to colors.ink
        )
    val secondaryPair = ermSecondaryContentColor(baseTheme, colors)

    // Both branches pass identical arguments; only the Material slots left unset differ, taking
    // light or dark defaults.
    return if (baseTheme == BaseTheme.WHITE) {
        lightColorScheme(
            primary = common.first.first,
            onPrimary = common.first.second,
            primaryContainer = common.second.first,
            onPrimaryContainer = common.second.second,
            secondary = colors.accentDeep,
            onSecondary = secondaryPair,
            background = colors.bg,
            onBackground = colors.ink,
            surface = colors.paper,
            onSurface = colors.ink,
            surfaceVariant = colors.card,
            onSurfaceVariant = colors.inkSoft,
            error = colors.red,
            outline = colors.line,
        )
    } else {
        darkColorScheme(
            primary = common.first.first,
            onPrimary = common.first.second,
            primaryContainer = common.second.first,
            onPrimaryContainer = common.second.second,
            secondary = colors.accentDeep,
            onSecondary = secondaryPair,
            background = colors.bg,
            onBackground = colors.ink,
            surface = colors.paper,
            onSurface = colors.ink,
            surfaceVariant = colors.card,
            onSurfaceVariant = colors.inkSoft,
            error = colors.red,
            outline = colors.line,
        )
    }
}
