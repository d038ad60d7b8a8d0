/*
 * Paints raised panel surfaces as Compose modifiers driven by LocalErmDepth and LocalErmColors.
 * With depth enabled, the requested color is mixed over the theme background. A diagonal gradient
 * of highlight, plane, primary-tinted and shadow stops is built from that mix. A tinted shadow,
 * the gradient and metallicOutline are then layered in that order. With depth disabled,
 * floatingPanel and softNeumorphicSurface fall back to black shadows, and neumorphicLift adds
 * nothing.
 */
package com.fentatro.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Mixes requestedColor over backgroundColor: a fraction of 0 returns the background and 1 returns
 * the requested color.
 */
internal fun emergedSurfaceColor(
    backgroundColor: Color,
    requestedColor: Color,
    emphasis: Float = 1f,
): Color {
    // NaN or infinite emphasis falls back to 1; other values are clamped to 0..1.4.
    val safeEmphasis = if (emphasis.isFinite()) emphasis.coerceIn(0f, 1.4f) else 1f
    // Light backgrounds (luminance above 0.5) take less of the requested color. With emphasis 1.12
    // the fraction is 0.38*1.12=0.4256 on light and 0.64*1.12=0.7168 on dark, and even the 1.4 cap
    // gives only 0.896.
    val fraction = (
        if (backgroundColor.luminance() > 0.5f) 0.38f
        else 0.64f
        ) * safeEmphasis
    return lerp(backgroundColor, requestedColor, fraction.coerceIn(0f, 1f))
}

@Composable
fun Modifier.floatingPanel(
    color: Color,
    outlineColor: Color,
    shape: Shape,
    elevation: Dp = 8.dp,
): Modifier {
    val depth = LocalErmDepth.current
    val colors = LocalErmColors.current
    val primary = colors.primary
    if (depth.enabled) {
        val plane = emergedSurfaceColor(colors.bg, color, emphasis = 1.12f)
        val highlight = lerp(
            plane,
            depth.highlightColor,
            depth.surfaceHighlightBlend * 0.7f,
        )
        // Adds a faint primary tint as the third gradient stop, smaller on light planes.
        val deflected = lerp(
            plane,
            primary,
            if (plane.luminance() > 0.5f) 0.006f else 0.01f,
        )
        val shadow = lerp(
            plane,
            depth.shadowColor,
            depth.surfaceShadeBlend * 0.66f,
        )
        val edge = lerp(outlineColor, depth.highlightColor, depth.edgeHighlightBlend)
        // The brush is rebuilt only when a stop color changes; default linearGradient offsets run
        // top-left to bottom-right with evenly spaced stops.
        val depthBrush = remember(highlight, plane, deflected, shadow) {
            Brush.linearGradient(
                listOf(highlight, plane, deflected, shadow),
            )
        }
        // The shadow is drawn first, the gradient fills the shape, and the outline goes on top;
        // clip = false leaves child content unclipped.
        return this
            .shadow(
                elevation = elevation * depth.elevationScale * 0.92f,
                shape = shape,
                clip = false,
                ambientColor = depth.shadowColor.copy(alpha = depth.ambientAlpha * 0.72f),
                spotColor = depth.accentShadowColor.copy(alpha = depth.spotAlpha * 0.68f),
            )
            .background(depthBrush, shape)
            .metallicOutline(shape, edge.copy(alpha = 0.38f), primary, strength = 0.18f)
    }
    // Without depth, elevation is used unscaled and Modifier.shadow's default clipping applies,
    // which clips to shape when elevation is positive.
    return this
        .shadow(
            elevation = elevation,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = 0.16f),
            spotColor = Color.Black.copy(alpha = 0.20f),
        )
        .background(color = color, shape = shape)
        .metallicOutline(
            shape = shape,
            color = outlineColor.copy(alpha = 0.68f),
            accentColor = primary,
            strokeWidth = 1.dp,
            strength = 0.34f,
        )
}

@Composable
fun Modifier.softNeumorphicSurface(
    color: Color,
    outlineColor: Color,
    shape: Shape,
    elevation: Dp = 9.dp,
): Modifier {
    val depth = LocalErmDepth.current
    val colors = LocalErmColors.current
    val primary = colors.primary
    if (depth.enabled) {
        // Unlike floatingPanel, this uses the default emphasis, so the plane takes 0.38 or 0.64 of
        // color.
        val plane = emergedSurfaceColor(colors.bg, color)
        val highlight = lerp(
            plane,
            depth.highlightColor,
            depth.surfaceHighlightBlend * 0.82f,
        )
        val deflected = lerp(
            plane,
            primary,
            if (plane.luminance() > 0.5f) 0.004f else 0.008f,
        )
        val shadow = lerp(
            plane,
            depth.shadowColor,
            depth.surfaceShadeBlend * 0.76f,
        )
        val edge = lerp(outlineColor, depth.highlightColor, depth.edgeHighlightBlend)
        val depthBrush = remember(highlight, plane, deflected, shadow) {
            Brush.linearGradient(
                listOf(highlight, plane, deflected, shadow),
            )
        }
        return this
            .shadow(
                elevation = elevation * depth.elevationScale * 0.76f,
                shape = shape,
                clip = false,
                ambientColor = depth.shadowColor.copy(alpha = depth.ambientAlpha * 0.66f),
                spotColor = depth.accentShadowColor.copy(alpha = depth.spotAlpha * 0.62f),
            )
            .background(depthBrush, shape)
            .metallicOutline(shape, edge.copy(alpha = 0.34f), primary, strength = 0.16f)
    }
    // The fallback picks tints from the panel color's own luminance, not the background's. Dark
    // colors get a 4.5% white highlight and a 10% black shade, while light colors get 22% and
    // 5.5%.
    val dark = color.luminance() < 0.5f
    val highlight = lerp(color, Color.White, if (dark) 0.045f else 0.22f)
    val shadow = lerp(color, Color.Black, if (dark) 0.10f else 0.055f)
    val outline = lerp(outlineColor, Color.White, if (dark) 0.08f else 0.28f)
    val brush = remember(highlight, color, shadow) {
        Brush.linearGradient(
            listOf(highlight, color, shadow),
        )
    }
    // elevationScale still applies here even though depth is disabled.
    return this
        .shadow(
            elevation = elevation * depth.elevationScale,
            shape = shape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = if (dark) 0.22f else 0.075f),
            spotColor = Color.Black.copy(alpha = if (dark) 0.28f else 0.10f),
        )
        .background(brush, shape)
        .metallicOutline(
            shape = shape,
            color = outline.copy(alpha = if (dark) 0.64f else 0.58f),
            accentColor = primary,
            strokeWidth = 1.dp,
            strength = 0.38f,
        )
}

@Composable
fun Modifier.neumorphicLift(
    shape: Shape,
    elevation: Dp = 8.dp,
): Modifier {
    val depth = LocalErmDepth.current
    // Without depth the receiver is returned unchanged.
    if (!depth.enabled) return this
    return this.shadow(
        elevation = elevation * depth.elevationScale,
        shape = shape,
        clip = false,
        ambientColor = depth.shadowColor.copy(alpha = depth.ambientAlpha * 0.82f),
        spotColor = depth.accentShadowColor.copy(alpha = depth.spotAlpha * 0.88f),
    )
}
