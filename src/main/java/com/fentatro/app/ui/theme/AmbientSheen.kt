/*
 * Draws a slowly moving diagonal light band with a soft radial glow, clipped to a shape, with
 * timing and strength chosen by a role. The modifier takes timing and alpha values from
 * ambientSheenSpec. An effect drives an Animatable from 0 to 1 over the moving part of each period
 * and then waits out the idle part. The draw pass turns that value into a smoothstep-eased
 * horizontal center. Brushes are built in drawWithCache, and the per-frame translation reads the
 * animatable. When animation is disabled or reduced, the modifier returns the receiver unchanged
 * and the animatable is reset to 0.
 */
package com.fentatro.app.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal fun ambientSheenSpec(role: AmbientSheenRole, isLightTheme: Boolean): AmbientSheenSpec {
    // Light themes scale both alphas by 0.88, so the Navigation sweep alpha of 0.055 becomes
    // 0.0484.
    val contrastScale = if (isLightTheme) 0.88f else 1.0f
    return when (role) {
        AmbientSheenRole.Navigation -> AmbientSheenSpec(
            periodMillis = 8_800,
            movingFraction = 0.27f,
            sweepAlpha = 0.055f * contrastScale,
            glowAlpha = 0.030f * contrastScale,
            halfWidthFraction = 0.30f,
        )
        // Activity sweeps more often and more brightly: a 5200 ms period, with the band moving for
        // 46% of it.
        AmbientSheenRole.Activity -> AmbientSheenSpec(
            periodMillis = 5_200,
            movingFraction = 0.46f,
            sweepAlpha = 0.075f * contrastScale,
            glowAlpha = 0.044f * contrastScale,
            halfWidthFraction = 0.32f,
        )
    }
}

internal fun ambientSheenCycleProgress(
    elapsedSeconds: Float,
    periodMillis: Int,
    phaseOffset: Float = 0f,
): Float {
    // Negative or non-finite elapsed time counts as 0, and a period of at least 1 ms keeps the
    // division finite.
    val safeElapsed = if (elapsedSeconds.isFinite()) elapsedSeconds.coerceAtLeast(0f) else 0f
    val periodSeconds = periodMillis.coerceAtLeast(1) / 1_000f
    val safePhase = if (phaseOffset.isFinite()) phaseOffset else 0f
    // The double modulo keeps the result in [0,1) for negative phases. For example, 2 s at 8800 ms
    // with phase -0.5 gives 0.227 - 0.5 = -0.273, which becomes 0.727.
    return (((safeElapsed / periodSeconds) + safePhase) % 1f + 1f) % 1f
}

internal fun ambientSheenSweepProgress(cycleProgress: Float, movingFraction: Float): Float {
    val safeCycle = if (cycleProgress.isFinite()) cycleProgress.coerceIn(0f, 1f) else 0f
    // The lower bound of 0.1 keeps the division below bounded, and non-finite input falls back to
    // 0.27.
    val safeMovingFraction = if (movingFraction.isFinite()) movingFraction.coerceIn(0.1f, 1f) else 0.27f
    // Past the moving fraction the band rests at its end position for the rest of the cycle.
    if (safeCycle >= safeMovingFraction) return 1f
    // For example, cycle 0.135 with moving fraction 0.27 gives t = 0.5, and smoothstep returns
    // 0.5.
    val t = (safeCycle / safeMovingFraction).coerceIn(0f, 1f)
    // Smoothstep easing of the moving part of the cycle.
    return t * t * (3f - 2f * t)
}

internal fun ambientSheenCenterNormalized(sweepProgress: Float): Float {
    val safeProgress = if (sweepProgress.isFinite()) sweepProgress.coerceIn(0f, 1f) else 0f
    // Maps progress 0..1 to -0.6..1.6 of the width, so the band starts left of the bounds and ends
    // right of them.
    return -0.6f + safeProgress * 2.2f
}

internal fun shouldAnimateAmbientSheen(motionActive: Boolean, reduceAnimations: Boolean): Boolean {
    return motionActive && !reduceAnimations
}

@Composable
fun Modifier.ambientSheen(
    shape: Shape,
    role: AmbientSheenRole,
    enabled: Boolean,
    phaseOffset: Float = 0f,
): Modifier {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val shouldAnimate = shouldAnimateAmbientSheen(
        motionActive = enabled,
        reduceAnimations = reduceAnimations,
    )
    // A background luminance above 0.5 is treated as a light theme.
    val isLightTheme = colors.bg.luminance() > 0.5f
    val spec = remember(role, colors) { ambientSheenSpec(role, isLightTheme) }
    // Holds progress through the moving phase only. It is written by the effect and read in the
    // draw phase, so each change redraws without recomposing.
    val sweepCycle = remember { Animatable(0f) }

    // A change to any key cancels the running loop and starts a new one.
    LaunchedEffect(shouldAnimate, spec, phaseOffset) {
        if (!shouldAnimate) {
            sweepCycle.snapTo(0f)
            return@LaunchedEffect
        }

        // For Navigation, 8800 × 0.27 gives 2376 ms of movement and 6424 ms of idle time.
        val movingDurationMillis = (spec.periodMillis * spec.movingFraction)
            .roundToInt()
            .coerceAtLeast(1)
        val idleDurationMillis = (spec.periodMillis - movingDurationMillis).coerceAtLeast(0)
        // Wraps the phase into [0,1) so the start delay stays within one period. For example,
        // -0.25 becomes 0.75, which is 6600 ms for Navigation.
        val safePhaseOffset = if (phaseOffset.isFinite()) {
            ((phaseOffset % 1f) + 1f) % 1f
        } else {
            0f
        }
        val initialDelayMillis = (spec.periodMillis * safePhaseOffset).roundToInt()
        if (initialDelayMillis > 0) delay(initialDelayMillis.toLong())

        sweepCycle.snapTo(0f)
        // Runs until the effect is cancelled by a key change or by leaving composition.
        while (true) {
            sweepCycle.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = movingDurationMillis,
                    easing = LinearEasing,
                ),
            )
            if (idleDurationMillis > 0) delay(idleDurationMillis.toLong())
            sweepCycle.snapTo(0f)
        }
    }

    if (!shouldAnimate) {
        return this
    }

    return this
        .clip(shape)
        .drawWithCache {
            // The band extends at least 1.25 heights to each side, while wide shapes use
            // halfWidthFraction of the width.
            val diagonalExtent = maxOf(
                size.width * spec.halfWidthFraction,
                size.height * 1.25f,
            )
            val glowColor = if (isLightTheme) colors.accentDeep else colors.glow
            val accentColor = colors.accent
            // Running from lower left to upper right makes the colour bands lie diagonally.
            val sweepBrush = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    accentColor.copy(alpha = spec.sweepAlpha * 0.42f),
                    glowColor.copy(alpha = spec.sweepAlpha),
                    accentColor.copy(alpha = spec.sweepAlpha * 0.34f),
                    Color.Transparent,
                ),
                start = Offset(-diagonalExtent, size.height * 1.18f),
                end = Offset(diagonalExtent, -size.height * 0.18f),
            )
            val glowRadius = maxOf(size.width, size.height) * 0.52f
            val glowBrush = Brush.radialGradient(
                colorStops = *arrayOf(
                    0f to glowColor.copy(alpha = spec.glowAlpha),
                    0.48f to accentColor.copy(alpha = spec.glowAlpha * 0.28f),
                    1f to Color.Transparent,
                ),
                center = Offset.Zero,
                radius = glowRadius,
            )

            onDrawWithContent {
                // Multiplying by movingFraction maps the animatable onto the moving part of the
                // cycle, so the eased progress equals smoothstep of the animatable value.
                val sweepProgress = ambientSheenSweepProgress(
                    cycleProgress = sweepCycle.value * spec.movingFraction,
                    movingFraction = spec.movingFraction,
                )
                val centerX = size.width * ambientSheenCenterNormalized(sweepProgress)
                val centerY = size.height * 0.42f

                // Draw the glow and sweep relative to the moving sheen center.
                drawContext.transform.translate(centerX, centerY)
                // The finally block undoes the translation, so drawContent is not shifted even if
                // drawing throws.
                try {
                    drawCircle(
                        brush = glowBrush,
                        radius = glowRadius,
                        center = Offset.Zero,
                    )
                    // A rect 4 widths by 3 heights around a center between -0.6 and 1.6 widths
                    // always covers the whole clipped area.
                    drawRect(
                        brush = sweepBrush,
                        topLeft = Offset(-size.width * 2f, -size.height * 1.5f),
                        size = Size(size.width * 4f, size.height * 3f),
                    )
                } finally {
                    drawContext.transform.translate(-centerX, -centerY)
                }
                // Content is drawn last, so the sheen appears behind it.
                drawContent()
            }
        }
}
