/*
 * Lifts a long-pressed item while its menu is open. One transition keyed on the active flag
 * animates scale, lift and elevation toward the spec for that state. The modifier adds its layer
 * and shadow only while either end of the transition is active.
 */
package com.fentatro.app.ui.theme

import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Active raises scale to 1.006, lift to 1.5 dp and elevation to 7 dp; inactive returns identity
 * values, so the exit animation ends with no visible change.
 */
fun longPressMenuDepthSpec(active: Boolean): LongPressMenuDepthSpec {
    return if (active) {
        LongPressMenuDepthSpec(
            scale = 1.006f,
            liftDp = 1.5f,
            elevationDp = 7f,
        )
    } else {
        LongPressMenuDepthSpec(
            scale = 1f,
            liftDp = 0f,
            elevationDp = 0f,
        )
    }
}

@Composable
fun Modifier.longPressMenuDepth(active: Boolean, shape: Shape): Modifier {
    val reduceAnimations = LocalReduceAnimations.current
    val ermDepth = LocalErmDepth.current
    val durationMillis = motionDurationMillis(reduceAnimations, 180)
    val transition = updateTransition(active, label = "long-press-menu-depth")
    val scale by transition.animateFloat(
        transitionSpec = { tween(durationMillis, easing = FentatroMotion.standardEasing) },
        label = "long-press-menu-scale",
    ) { isActive -> longPressMenuDepthSpec(isActive).scale }
    val lift by transition.animateDp(
        transitionSpec = { tween(durationMillis, easing = FentatroMotion.standardEasing) },
        label = "long-press-menu-lift",
    ) { isActive -> longPressMenuDepthSpec(isActive).liftDp.dp }
    val elevation by transition.animateDp(
        transitionSpec = { tween(durationMillis, easing = FentatroMotion.standardEasing) },
        label = "long-press-menu-elevation",
    ) { isActive -> longPressMenuDepthSpec(isActive).elevationDp.dp }
    // Stays true during the release animation too, because currentState remains true until the
    // transition finishes reaching false.
    val shouldRenderLayer = longPressMenuDepthLayerRequired(
        currentState = transition.currentState,
        targetState = transition.targetState,
    )

    // Skip the extra layer and shadow while fully at rest.
    if (!shouldRenderLayer) return this

    // When ermDepth is enabled, its colours are used with alphas scaled by 0.66 and 0.72;
    // otherwise fixed black at 12% and 16%.
    val ambientColor = if (ermDepth.enabled) {
        ermDepth.shadowColor.copy(alpha = ermDepth.ambientAlpha * 0.66f)
    } else {
        Color.Black.copy(alpha = 0.12f)
    }
    val spotColor = if (ermDepth.enabled) {
        ermDepth.accentShadowColor.copy(alpha = ermDepth.spotAlpha * 0.72f)
    } else {
        Color.Black.copy(alpha = 0.16f)
    }

    // zIndex keeps the active item above siblings; it drops to 0 as soon as active is false, while
    // scale and shadow are still animating back.
    return this
        .zIndex(if (active) 1f else 0f)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            // Negative because screen y grows downward, so this moves the item up.
            translationY = -lift.toPx()
        }
        .shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
            ambientColor = ambientColor,
            spotColor = spotColor,
        )
}

fun longPressMenuDepthLayerRequired(
    currentState: Boolean,
    targetState: Boolean,
): Boolean {
    return currentState || targetState
}
