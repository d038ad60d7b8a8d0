/*
 * Gives pressable elements a brief shrink and a downward shift while their interaction source
 * reports a press, applied through a graphics layer. Pure helpers clamp the requested scale and
 * depth and choose the tween length. The reduce-animations setting both zeroes the durations and
 * disables the press targets.
 */
package com.fentatro.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Reduce-animations forces 0 ms, and a negative request such as -50 also becomes 0.
 */
internal fun motionDurationMillis(reduceAnimations: Boolean, durationMillis: Int): Int =
    if (reduceAnimations) 0 else durationMillis.coerceAtLeast(0)

/**
 * Requested scales are clamped, so 0.8 becomes 0.9; when not pressed or not enabled the target is
 * 1, the unscaled size.
 */
internal fun confidentPressTargetScale(
    pressed: Boolean,
    enabled: Boolean,
    pressedScale: Float
): Float = if (pressed && enabled) pressedScale.coerceIn(0.9f, 1f) else 1f

internal fun confidentPressTargetDepthDp(
    pressed: Boolean,
    enabled: Boolean,
    pressedDepthDp: Float
): Float = if (pressed && enabled) pressedDepthDp.coerceIn(0f, 2f) else 0f

@Composable
internal fun Modifier.confidentPress(
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    pressedScale: Float = 0.98f,
    pressedDepthDp: Float = 1.25f
): Modifier {
    val reduceAnimations = LocalReduceAnimations.current
    val density = LocalDensity.current
    val pressed by interactionSource.collectIsPressedAsState()
    // With reduce-animations on, the targets stay at 1 and 0, so the element does not move at all
    // rather than jumping instantly.
    val motionEnabled = enabled && !reduceAnimations
    val scale by animateFloatAsState(
        targetValue = confidentPressTargetScale(
            pressed = pressed,
            enabled = motionEnabled,
            pressedScale = pressedScale
        ),
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 90),
            easing = FentatroMotion.standardEasing
        ),
        label = "confident-press"
    )
    val depthDp by animateFloatAsState(
        targetValue = confidentPressTargetDepthDp(
            pressed = pressed,
            enabled = motionEnabled,
            pressedDepthDp = pressedDepthDp
        ),
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 90),
            easing = FentatroMotion.standardEasing
        ),
        label = "confident-press-depth"
    )

    return graphicsLayer {
        scaleX = scale
        scaleY = scale
        translationY = with(density) { depthDp.dp.toPx() }
    }
}
