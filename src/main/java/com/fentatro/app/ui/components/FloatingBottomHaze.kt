/*
 * Draws a translucent vertical fade toward the theme background at the bottom of a screen,
 * optionally topped with two radial glows. The public composable forwards to a private layer,
 * which picks a fixed parameter set from the theme's lightness and the expanded flag. It then
 * builds the gradient brushes inside drawWithCache. Overall opacity is set on a graphics layer: a
 * caller-supplied provider wins, then an animated value, then the clamped strength argument. Small
 * internal functions hold the decisions (whether to animate, which compositing strategy, which
 * parameter set) as pure functions outside composition.
 */
package com.fentatro.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis

/**
 * Public entry point that passes every argument unchanged to the private layer; when
 * strengthProvider is given, animateStrength has no effect and the provider's value is read at
 * draw time.
 */
@Composable
fun FloatingBottomHaze(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    strength: Float = 1f,
    withHalo: Boolean = true,
    animateStrength: Boolean = true,
    strengthProvider: (() -> Float)? = null
) {
    FloatingBottomHazeLayer(
        modifier = modifier,
        expanded = expanded,
        strength = strength,
        withHalo = withHalo,
        animateStrength = animateStrength,
        strengthProvider = strengthProvider
    )
}

@Composable
private fun FloatingBottomHazeLayer(
    modifier: Modifier,
    expanded: Boolean,
    strength: Float,
    withHalo: Boolean,
    animateStrength: Boolean,
    strengthProvider: (() -> Float)?
) {
    val colors = LocalErmColors.current
    // Background luminance above 0.5 counts as a light theme, so a white background (luminance
    // 1.0) selects one of the two light specs.
    val spec = floatingBottomHazeSpec(colors.bg.luminance() > 0.5f, expanded)
    // Clamping here means an input such as 1.4 becomes 1.0 before it is animated or used as the
    // final fallback.
    val targetStrength = strength.coerceIn(0f, 1f)
    val useAnimatedStrength = floatingBottomHazeShouldAnimate(
        animateStrength = animateStrength,
        hasStrengthProvider = strengthProvider != null
    )
    // animateFloatAsState is called only in this branch, so animation state exists only while
    // animation is in use; when the condition flips, this call leaves or enters the composition
    // and its state is dropped or restarted.
    val animatedStrength: State<Float>? = if (useAnimatedStrength) {
        val reduceAnimations = LocalReduceAnimations.current
        // The tween is rebuilt only when the reduce-animations setting changes, giving the
        // animation a stable spec across recompositions; motionDurationMillis receives 180 as the
        // base duration.
        val animationSpec = remember(reduceAnimations) {
            tween<Float>(
                durationMillis = motionDurationMillis(reduceAnimations, 180),
                easing = FentatroMotion.standardEasing
            )
        }
        animateFloatAsState(
            targetValue = targetStrength,
            animationSpec = animationSpec,
            label = "floating-bottom-haze"
        )
    } else {
        null
    }
    Box(
        modifier = modifier
            .graphicsLayer {
                // Strength is read inside the layer block so changes only redraw the layer.
                val resolvedStrength = strengthProvider?.invoke()
                    ?: animatedStrength?.value
                    ?: targetStrength
                // Clamped again because a provider's value reaches this point without any range
                // check.
                alpha = resolvedStrength.coerceIn(0f, 1f)
                // The strategy follows the final alpha, so 0.4 gives ModulateAlpha and 1.0 gives
                // Auto.
                compositingStrategy = floatingBottomHazeCompositingStrategy(alpha)
            }
            .drawWithCache {
                // Brushes are created in the cache block rather than on every draw. The linear
                // fade runs from transparent at the top to bottomAlpha at the full height.
                val haze = Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color.Transparent,
                        spec.softEdgePosition to colors.bg.copy(alpha = spec.softEdgeAlpha),
                        spec.bodyPosition to colors.bg.copy(alpha = spec.bodyAlpha),
                        1f to colors.bg.copy(alpha = spec.bottomAlpha)
                    ),
                    startY = 0f,
                    endY = size.height
                )
                // The veil is a surface-tinted radial glow, centered horizontally at
                // veilCenterYFraction of the height; for a light expanded spec and a 100 px
                // height, its center y is 88 and its radius is 118.
                val veil = if (withHalo) {
                    Brush.radialGradient(
                        colorStops = arrayOf(
                            0f to colors.surface1.copy(alpha = spec.haloAlpha),
                            0.56f to colors.bg.copy(alpha = spec.haloTailAlpha),
                            0.88f to colors.bg.copy(alpha = spec.softEdgeAlpha * 0.35f),
                            1f to Color.Transparent
                        ),
                        center = Offset(
                            x = size.width * 0.5f,
                            y = size.height * spec.veilCenterYFraction
                        ),
                        radius = size.height * spec.veilRadiusFraction
                    )
                } else {
                    null
                }
                // The accent glow shares the veil's center but uses its own radius fraction, which
                // is 1.04 in every spec, so a 100 px tall haze gives radius 104.
                val accentHalo = if (withHalo) {
                    Brush.radialGradient(
                        colorStops = arrayOf(
                            0f to colors.glow.copy(alpha = spec.accentHaloAlpha),
                            0.52f to colors.accent.copy(alpha = spec.accentHaloShoulderAlpha),
                            0.84f to colors.accent.copy(alpha = spec.accentHaloTailAlpha),
                            1f to Color.Transparent
                        ),
                        center = Offset(
                            x = size.width * 0.5f,
                            y = size.height * spec.veilCenterYFraction
                        ),
                        radius = size.height * spec.accentHaloRadiusFraction
                    )
                } else {
                    null
                }
                // The linear fade is drawn first and the two glows are layered over it in order; a
                // null brush skips its pass, so withHalo false draws only the fade.
                onDrawBehind {
                    drawRect(brush = haze)
                    veil?.let { drawRect(brush = it) }
                    accentHalo?.let { drawRect(brush = it) }
                }
            }
    )
}

/**
 * Below full opacity, ModulateAlpha applies alpha to each draw call instead of rendering into an
 * offscreen buffer; at 1, Auto leaves the choice to the layer.
 */
internal fun floatingBottomHazeCompositingStrategy(alpha: Float): CompositingStrategy =
    if (alpha < 1f) CompositingStrategy.ModulateAlpha else CompositingStrategy.Auto

/**
 * Animation runs only when it is requested and no provider is present, since a provider's value
 * would take precedence at draw time anyway.
 */
internal fun floatingBottomHazeShouldAnimate(
    animateStrength: Boolean,
    hasStrengthProvider: Boolean
): Boolean = animateStrength && !hasStrengthProvider

/**
 * Four fixed parameter sets keyed on theme lightness and expansion; the combined
 * light-and-expanded case is checked first so it matches before the plain light case.
 */
internal fun floatingBottomHazeSpec(
    isLightTheme: Boolean,
    expanded: Boolean
): FloatingBottomHazeSpec {
    return when {
        isLightTheme && expanded -> FloatingBottomHazeSpec(
            softEdgePosition = 0.10f,
            softEdgeAlpha = 0.48f,
            bodyPosition = 0.05f,
            bodyAlpha = 0.72f,
            bottomAlpha = 0.98f,
            haloAlpha = 0.22f,
            haloTailAlpha = 0.12f,
            accentHaloAlpha = 0.05f,
            accentHaloShoulderAlpha = 0.02f,
            accentHaloTailAlpha = 0.004f,
            accentHaloRadiusFraction = 1.04f,
            veilRadiusFraction = 1.18f,
            veilCenterYFraction = 0.88f
        )
        isLightTheme -> FloatingBottomHazeSpec(
            softEdgePosition = 0.18f,
            softEdgeAlpha = 0.62f,
            bodyPosition = 0.02f,
            bodyAlpha = 0.48f,
            bottomAlpha = 0.90f,
            haloAlpha = 0.18f,
            haloTailAlpha = 0.10f,
            accentHaloAlpha = 0.04f,
            accentHaloShoulderAlpha = 0.016f,
            accentHaloTailAlpha = 0.003f,
            accentHaloRadiusFraction = 1.04f,
            veilRadiusFraction = 1.12f,
            veilCenterYFraction = 0.84f
        )
        // Reached only for dark themes, because both light cases return earlier.
        expanded -> FloatingBottomHazeSpec(
            softEdgePosition = 0.09f,
            softEdgeAlpha = 0.46f,
            bodyPosition = 0.05f,
            bodyAlpha = 0.76f,
            bottomAlpha = 0.98f,
            haloAlpha = 0.20f,
            haloTailAlpha = 0.11f,
            accentHaloAlpha = 0.075f,
            accentHaloShoulderAlpha = 0.032f,
            accentHaloTailAlpha = 0.006f,
            accentHaloRadiusFraction = 1.04f,
            veilRadiusFraction = 1.20f,
            veilCenterYFraction = 0.90f
        )
        else -> FloatingBottomHazeSpec(
            softEdgePosition = 0.17f,
            softEdgeAlpha = 0.60f,
            bodyPosition = 0.015f,
            bodyAlpha = 0.50f,
            bottomAlpha = 0.90f,
            haloAlpha = 0.16f,
            haloTailAlpha = 0.09f,
            accentHaloAlpha = 0.06f,
            accentHaloShoulderAlpha = 0.025f,
            accentHaloTailAlpha = 0.005f,
            accentHaloRadiusFraction = 1.04f,
            veilRadiusFraction = 1.14f,
            veilCenterYFraction = 0.86f
        )
    }
}
