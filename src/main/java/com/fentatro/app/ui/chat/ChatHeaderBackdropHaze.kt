/*
 * Draws a scroll-driven haze behind the chat header. It is a box whose height is the spec's bottom
 * fade plus extraHeight, filled with a vertical gradient of the theme background that ends fully
 * transparent at the bottom. The brush is built in drawWithCache and is rebuilt only when the size
 * or keyed inputs change. The alpha is recomputed on each draw from the list's first visible item
 * and its offset. It comes from chatHeaderTransform progress, which snaps when animations are
 * reduced, then goes through chatHeaderMorphProgress and smoothstep easing.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations

@Composable
fun ChatHeaderBackdropHaze(
    modifier: Modifier,
    listState: LazyListState,
    allowIslandMorph: Boolean,
    extraHeight: Dp,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val density = LocalDensity.current
    val transitionStartPx = with(density) { 6.dp.toPx() }
    val islandAtPx = with(density) { 58.dp.toPx() }
    // rememberUpdatedState lets the remembered draw lambda read the latest values, since these
    // flags are not keys of that remember and would otherwise stay as first captured.
    val currentReduceAnimations by rememberUpdatedState(reduceAnimations)
    val currentAllowIslandMorph by rememberUpdatedState(allowIslandMorph)
    val bgColor = colors.bg
    // Luminance above 0.5 picks the light spec, and the spec is rebuilt only when the background
    // color changes.
    val spec = remember(bgColor) {
        chatHeaderBackdropHazeSpec(isLightTheme = bgColor.luminance() > 0.5f)
    }
    // A change to any key, such as new pixel thresholds after a density change, builds a new
    // modifier and brush.
    val hazeModifier = remember(
        listState,
        bgColor,
        spec,
        transitionStartPx,
        islandAtPx,
    ) {
        Modifier.drawWithCache {
            // For a dark theme the stops run at alpha 0.84 at the top, 0.58 at 46%, 0.16 at 82%
            // and 0 at the bottom, stretched over the full box height.
            val fullWidthBrush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to bgColor.copy(alpha = spec.fullWidthTopAlpha),
                    spec.fullWidthMidPosition to bgColor.copy(alpha = spec.fullWidthMidAlpha),
                    spec.fullWidthTailPosition to bgColor.copy(alpha = spec.fullWidthTailAlpha),
                    1f to bgColor.copy(alpha = 0f),
                ),
                startY = 0f,
                endY = size.height,
            )
            // Reading listState here, in the draw phase, ties redraws to scrolling without
            // recomposing the box.
            onDrawBehind {
                val alpha = chatHeaderBackdropHazeAlpha(
                    firstVisibleItemIndex = listState.firstVisibleItemIndex,
                    firstVisibleItemOffsetPx = listState.firstVisibleItemScrollOffset,
                    transitionStartPx = transitionStartPx,
                    islandAtPx = islandAtPx,
                    allowIslandMorph = currentAllowIslandMorph,
                    reduceAnimations = currentReduceAnimations,
                )
                // Draws nothing when the haze is all but invisible.
                if (alpha <= 0.001f) return@onDrawBehind
                drawRect(
                    brush = fullWidthBrush,
                    alpha = alpha,
                )
            }
        }
    }

    // With the spec's 56 dp and an extraHeight of 20 dp, the box is 76 dp tall.
    val bottomFadeHeightDp = spec.bottomFadeDp.dp + extraHeight
    Box(
        modifier = modifier
            .height(bottomFadeHeightDp)
            .then(hazeModifier),
    )
}

/**
 * All positions are fixed, and the alphas are higher for dark themes than for light ones.
 */
internal fun chatHeaderBackdropHazeSpec(
    isLightTheme: Boolean,
): ChatHeaderBackdropHazeSpec = ChatHeaderBackdropHazeSpec(
    centerYFraction = 0.44f,
    verticalRadiusFraction = 0.55f,
    horizontalRadiusFraction = 0.58f,
    bottomFadeDp = 56f,
    shoulderPosition = 0.50f,
    tailPosition = 0.86f,
    coreAlpha = if (isLightTheme) 0.90f else 0.99f,
    shoulderAlpha = if (isLightTheme) 0.72f else 0.84f,
    tailAlpha = if (isLightTheme) 0.18f else 0.24f,
    terminalAlpha = 0f,
    fullWidthMidPosition = 0.46f,
    fullWidthTailPosition = 0.82f,
    fullWidthTopAlpha = if (isLightTheme) 0.72f else 0.84f,
    fullWidthMidAlpha = if (isLightTheme) 0.46f else 0.58f,
    fullWidthTailAlpha = if (isLightTheme) 0.12f else 0.16f,
)

// Smoothstep easing of the clamped progress.
internal fun chatHeaderBackdropHazeVisibility(progress: Float): Float {
    // Clamping keeps the curve within 0 to 1: an input of 0.25 gives 0.15625, 0.5 gives 0.5, and
    // 1.5 gives 1.
    val clamped = progress.coerceIn(0f, 1f)
    return clamped * clamped * (3f - 2f * clamped)
}

/**
 * Scroll position maps to a transform progress, then an optional snap, then the morph step, then
 * easing into the final 0 to 1 alpha.
 */
internal fun chatHeaderBackdropHazeAlpha(
    firstVisibleItemIndex: Int,
    firstVisibleItemOffsetPx: Int,
    transitionStartPx: Float,
    islandAtPx: Float,
    allowIslandMorph: Boolean,
    reduceAnimations: Boolean,
): Float {
    val transform = chatHeaderTransform(
        firstVisibleItemIndex = firstVisibleItemIndex,
        firstVisibleItemOffsetPx = firstVisibleItemOffsetPx,
        transitionStartPx = transitionStartPx,
        islandAtPx = islandAtPx,
    )
    // With reduced animations the haze snaps fully on or off at the halfway point.
    val progress = if (reduceAnimations) {
        if (transform.progress >= 0.5f) 1f else 0f
    } else {
        transform.progress
    }
    return chatHeaderBackdropHazeVisibility(
        chatHeaderMorphProgress(progress, allowIslandMorph),
    )
}
