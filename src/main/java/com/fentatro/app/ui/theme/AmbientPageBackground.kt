/*
 * Paints themed page backgrounds as a base fill with two faint radial glows, plus an optional
 * animated layer whose two elliptical glows drift around a fixed cycle. Pure functions turn theme
 * colors and a strength into specs, and turn a progress fraction in [0,1) into glow centers. The
 * modifiers read LocalErmColors, remember the spec and build brushes in drawWithCache. The flow
 * layer keeps its progress in float state that a coroutine advances each tick and that drawing
 * reads, so each update only redraws.
 */
package com.fentatro.app.ui.theme

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * One full drift cycle lasts 32 seconds, so progress 0.5 is reached after 16,000 ms.
 */
const val AMBIENT_PAGE_FLOW_PERIOD_MILLIS = 32_000L

/**
 * Delay between progress updates in the animation loop, about 12.5 updates per second.
 */
const val AMBIENT_PAGE_FLOW_TICK_MILLIS = 80L

/**
 * Centers are fractions of width and height, and radii are fractions of the larger dimension.
 * Strength scales both alphas, dark surfaces get slightly stronger glows, and the role picks the
 * layout.
 */
fun ambientPageSpec(
    role: AmbientPageRole,
    darkSurface: Boolean,
    accent: Color,
    glow: Color,
    blue: Color,
    strength: Float = 1f
): AmbientPageSpec {
    val safeStrength = strength.coerceIn(0f, 1f)
    val primaryBoost = if (darkSurface) 0.078f else 0.064f
    val secondaryBoost = if (darkSurface) 0.030f else 0.026f
    return when (role) {
        // These roles share a vertical layout with the primary glow at top center and the
        // secondary low center. On a dark surface at strength 1 the alphas are 0.078 and 0.030.
        AmbientPageRole.Chat,
        AmbientPageRole.Fentatro,
        AmbientPageRole.More -> {
            AmbientPageSpec(
                primaryColor = accent,
                secondaryColor = glow,
                primaryAlpha = primaryBoost * safeStrength,
                secondaryAlpha = secondaryBoost * safeStrength,
                primaryCenterX = 0.50f,
                primaryCenterY = 0.06f,
                secondaryCenterX = 0.50f,
                secondaryCenterY = 0.82f,
                primaryRadius = 0.78f,
                secondaryRadius = 0.58f
            )
        }

        // Settings uses a diagonal layout with a bluish primary shifted 18% toward the accent and
        // boosted alphas. On a dark surface at strength 1 the alphas are 0.0858 and 0.0315.
        AmbientPageRole.Settings -> {
            AmbientPageSpec(
                primaryColor = lerp(blue, accent, 0.18f),
                secondaryColor = accent,
                primaryAlpha = primaryBoost * 1.10f * safeStrength,
                secondaryAlpha = secondaryBoost * 1.05f * safeStrength,
                primaryCenterX = 0.08f,
                primaryCenterY = 0.14f,
                secondaryCenterX = 0.94f,
                secondaryCenterY = 0.86f,
                primaryRadius = 0.74f,
                secondaryRadius = 0.52f
            )
        }
    }
}

fun ambientPageFlowSpec(
    darkSurface: Boolean,
    accent: Color,
    accentDeep: Color,
    glow: Color,
    strength: Float = 1f
): AmbientPageFlowSpec {
    // A NaN or infinite strength gives zero alpha instead of spreading NaN into the colors.
    val safeStrength = if (strength.isFinite()) strength.coerceIn(0f, 1f) else 0f
    val accentLuminance = accent.luminance()
    // Bright accents on dark surfaces are toned down.
    val promotedDarkRead = if (darkSurface && accentLuminance > 0.60f) 0.78f else 1f
    val primaryColor = accent
    val secondaryColor = if (darkSurface) glow else accentDeep
    // Example: dark surface, accent luminance 0.7, strength 1 gives 0.036 × 0.78 = 0.02808 primary
    // and 0.022 × 0.78 = 0.01716 secondary.
    val primaryAlpha = (if (darkSurface) 0.036f else 0.026f) * safeStrength * promotedDarkRead
    val secondaryAlpha = (if (darkSurface) 0.022f else 0.016f) * safeStrength * promotedDarkRead
    return AmbientPageFlowSpec(
        primaryColor = primaryColor,
        secondaryColor = secondaryColor,
        primaryAlpha = primaryAlpha,
        secondaryAlpha = secondaryAlpha
    )
}

/**
 * floorMod keeps the phase non-negative even for negative input, and a non-positive period returns
 * 0 instead of dividing by zero. Example: 40,000 ms gives 8,000 / 32,000 = 0.25.
 */
fun ambientPageFlowProgress(
    uptimeMillis: Long,
    periodMillis: Long = AMBIENT_PAGE_FLOW_PERIOD_MILLIS
): Float {
    if (periodMillis <= 0L) return 0f
    return (Math.floorMod(uptimeMillis, periodMillis).toFloat() / periodMillis.toFloat())
}

/**
 * The phase offsets keep the two glows out of step. The primary x moves within 0.475–0.525 and y
 * within 0.12–0.28, while the secondary x moves within 0.47–0.53 and y within 0.67–0.85.
 */
fun ambientPageFlowFrame(progress: Float): AmbientPageFlowFrame {
    val angle = ambientPageFlowAngle(progress)
    return AmbientPageFlowFrame(
        primaryXFraction = 0.50f + sin(angle) * 0.025f,
        primaryYFraction = 0.20f + sin(angle + 0.35f) * 0.08f,
        secondaryXFraction = 0.50f + cos(angle + 0.55f) * 0.03f,
        secondaryYFraction = 0.76f + sin(angle + 2.1f) * 0.09f
    )
}

/**
 * Whole cycles of elapsed time drop out through floorMod before the fraction is added and wrapped.
 * Example: progress 0.9 plus 6,400 ms adds 0.2 to give 1.1, which wraps to 0.1. Zero or negative
 * elapsed time only renormalizes.
 */
fun advanceAmbientPageFlowProgress(
    progress: Float,
    elapsedMillis: Long,
    periodMillis: Long = AMBIENT_PAGE_FLOW_PERIOD_MILLIS
): Float {
    if (periodMillis <= 0L || elapsedMillis <= 0L) return normalizeAmbientPageFlowProgress(progress)
    val elapsedFraction = Math.floorMod(elapsedMillis, periodMillis).toFloat() / periodMillis.toFloat()
    return normalizeAmbientPageFlowProgress(progress + elapsedFraction)
}

/**
 * Subtracting the floor wraps any finite value into [0,1), so -0.25 becomes 0.75 and NaN or
 * infinity becomes 0.
 */
private fun normalizeAmbientPageFlowProgress(progress: Float): Float {
    val raw = if (progress.isFinite()) progress else 0f
    return raw - floor(raw)
}

private fun ambientPageFlowAngle(progress: Float): Float {
    // The angle is in radians, so one cycle is a full sine period and frames at progress 0 and 1
    // match.
    return normalizeAmbientPageFlowProgress(progress) * (PI * 2f).toFloat()
}

@Composable
fun Modifier.ambientPageBackground(
    role: AmbientPageRole,
    brush: Brush? = null,
    strength: Float = 1f
): Modifier {
    val colors = LocalErmColors.current
    // A base color with luminance below 0.5 counts as a dark surface.
    val darkSurface = colors.bg.luminance() < 0.5f
    val spec = remember(role, colors, strength) {
        ambientPageSpec(
            role = role,
            darkSurface = darkSurface,
            accent = colors.accent,
            glow = colors.glow,
            blue = colors.blue,
            strength = strength
        )
    }

    // Brushes are in absolute pixels, so they are built here and reused until the size changes.
    return drawWithCache {
        val maxDimension = maxOf(size.width, size.height)
        val primaryBrush = Brush.radialGradient(
            colors = listOf(
                spec.primaryColor.copy(alpha = spec.primaryAlpha),
                spec.primaryColor.copy(alpha = 0f)
            ),
            center = Offset(size.width * spec.primaryCenterX, size.height * spec.primaryCenterY),
            radius = maxDimension * spec.primaryRadius
        )
        val secondaryBrush = Brush.radialGradient(
            colors = listOf(
                spec.secondaryColor.copy(alpha = spec.secondaryAlpha),
                spec.secondaryColor.copy(alpha = 0f)
            ),
            center = Offset(size.width * spec.secondaryCenterX, size.height * spec.secondaryCenterY),
            radius = maxDimension * spec.secondaryRadius
        )

        // The base fill is drawn first so the glows blend on top of it, and a given brush replaces
        // the theme background.
        onDrawBehind {
            if (brush != null) {
                drawRect(brush)
            } else {
                drawRect(colors.bg)
            }
            drawRect(primaryBrush)
            drawRect(secondaryBrush)
        }
    }
}

@Composable
private fun Modifier.ambientPageFlow(
    flowEnabled: Boolean,
    motionActive: Boolean,
    strength: Float
): Modifier {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val animate = shouldAnimateAmbientPageFlow(flowEnabled, motionActive, reduceAnimations)
    val darkSurface = colors.bg.luminance() < 0.5f
    val spec = remember(colors, strength) {
        ambientPageFlowSpec(
            darkSurface = darkSurface,
            accent = colors.accent,
            accentDeep = colors.accentDeep,
            glow = colors.glow,
            strength = strength
        )
    }
    // Seeding from uptime starts the phase from the clock rather than 0, and remember without keys
    // keeps it across recompositions.
    val progress = remember { mutableFloatStateOf(ambientPageFlowProgress(SystemClock.uptimeMillis())) }

    // Keying on animate cancels the loop when animation turns off. A restart resets lastFrame, so
    // paused time is not added as a jump.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        var lastFrame = SystemClock.uptimeMillis()
        while (true) {
            val now = SystemClock.uptimeMillis()
            // Measuring real elapsed time keeps speed steady when a tick runs late, and the clamp
            // ignores a negative difference.
            val elapsed = (now - lastFrame).coerceAtLeast(0L)
            progress.floatValue = advanceAmbientPageFlowProgress(progress.floatValue, elapsed)
            lastFrame = now
            delay(AMBIENT_PAGE_FLOW_TICK_MILLIS)
        }
    }

    return drawWithCache {
        // Radii of at least 1 px keep the vertical scale ratio from dividing by zero on an empty
        // size.
        val primaryRadiusX = (size.width * spec.primaryRadiusX).coerceAtLeast(1f)
        val primaryRadiusY = (size.height * spec.primaryRadiusY).coerceAtLeast(1f)
        val secondaryRadiusX = (size.width * spec.secondaryRadiusX).coerceAtLeast(1f)
        val secondaryRadiusY = (size.height * spec.secondaryRadiusY).coerceAtLeast(1f)
        // Both brushes are centered at the origin and drawn in translated space, so the moving
        // center needs no new brush each frame. The stops fade alpha to 78%, then 24%, then 0.
        val primaryFlowBrush = Brush.radialGradient(
            0f to spec.primaryColor.copy(alpha = spec.primaryAlpha),
            0.34f to spec.primaryColor.copy(alpha = spec.primaryAlpha * 0.78f),
            0.72f to spec.primaryColor.copy(alpha = spec.primaryAlpha * 0.24f),
            1f to spec.primaryColor.copy(alpha = 0f),
            center = Offset.Zero,
            radius = primaryRadiusX
        )
        val secondaryFlowBrush = Brush.radialGradient(
            0f to spec.secondaryColor.copy(alpha = spec.secondaryAlpha),
            0.34f to spec.secondaryColor.copy(alpha = spec.secondaryAlpha * 0.78f),
            0.72f to spec.secondaryColor.copy(alpha = spec.secondaryAlpha * 0.24f),
            1f to spec.secondaryColor.copy(alpha = 0f),
            center = Offset.Zero,
            radius = secondaryRadiusX
        )

        onDrawBehind {
            // Reading progress here, not during composition, means each tick only triggers a
            // redraw.
            val frame = ambientPageFlowFrame(progress.floatValue)
            val primaryCenter = Offset(
                x = size.width * frame.primaryXFraction,
                y = size.height * frame.primaryYFraction
            )
            val secondaryCenter = Offset(
                x = size.width * frame.secondaryXFraction,
                y = size.height * frame.secondaryYFraction
            )

            // Each glow is a circle scaled vertically into an ellipse around its moving center.
            withTransform({
                translate(primaryCenter.x, primaryCenter.y)
                // Scaling y about the origin stretches the circle into an ellipse. For example,
                // radiusX 200 and radiusY 300 give a factor of 1.5.
                scale(1f, primaryRadiusY / primaryRadiusX, Offset.Zero)
            }) {
                drawCircle(brush = primaryFlowBrush, radius = primaryRadiusX, center = Offset.Zero)
            }
            withTransform({
                translate(secondaryCenter.x, secondaryCenter.y)
                scale(1f, secondaryRadiusY / secondaryRadiusX, Offset.Zero)
            }) {
                drawCircle(brush = secondaryFlowBrush, radius = secondaryRadiusX, center = Offset.Zero)
            }
        }
    }
}

/**
 * Stacks the static background and, if requested, the flow layer, both filling the Box.
 */
@Composable
fun AmbientPageBackgroundLayer(
    role: AmbientPageRole,
    modifier: Modifier = Modifier,
    brush: Brush? = null,
    strength: Float = 1f,
    showFlow: Boolean = false,
    motionActive: Boolean = false
) {
    Box(modifier = modifier) {
        Spacer(
            Modifier
                .matchParentSize()
                .ambientPageBackground(role = role, brush = brush, strength = strength)
        )
        if (showFlow) {
            // The empty graphicsLayer puts the flow on its own layer, so its frequent redraws are
            // kept apart from the static background.
            Spacer(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { }
                    .ambientPageFlow(
                        flowEnabled = true,
                        motionActive = motionActive,
                        strength = strength
                    )
            )
        }
    }
}

/**
 * Animation runs only when the flow is enabled, motion is active and reduced animations is off;
 * otherwise the glows hold their current position.
 */
fun shouldAnimateAmbientPageFlow(
    flowEnabled: Boolean,
    motionActive: Boolean,
    reduceAnimations: Boolean
): Boolean = flowEnabled && motionActive && !reduceAnimations
