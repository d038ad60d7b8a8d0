package com.fentatro.app.ui.theme

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Condition-only helper kept separate from the composable wrapper.
 */
fun scrollEdgeFadeVisibility(canScrollBackward: Boolean, canScrollForward: Boolean): ScrollEdgeFadeVisibility =
    ScrollEdgeFadeVisibility(top = canScrollBackward, bottom = canScrollForward)

/**
 * Draws a soft fade over the top and/or bottom edge of a scrolling container
 * while more content is hidden in that direction — the "this keeps going" cue.
 *
 * Only the *currently applicable* fades render: when the list is at the top the
 * top fade is absent entirely, and likewise at the bottom. No content is hidden
 * or clipped — the fade is a pure overlay drawn on top of the list.
 */
@Composable
fun Modifier.scrollEdgeFade(
    state: LazyListState,
    color: Color = LocalErmColors.current.bg,
    height: Dp = 18.dp,
): Modifier {
    // derivedStateOf with data-class equality recomposes only when an edge's visibility flips, not
    // on every scrolled pixel; remember(state) rebuilds it for a new state.
    val visible by remember(state) {
        derivedStateOf { scrollEdgeFadeVisibility(state.canScrollBackward, state.canScrollForward) }
    }
    return drawScrollEdgeFade(visible.top, visible.bottom, color, height)
}

/** [ScrollState] variant for verticallyScrollable Column/Row(not Lazy) containers. */
@Composable
fun Modifier.scrollEdgeFade(
    state: ScrollState,
    color: Color = LocalErmColors.current.bg,
    height: Dp = 18.dp,
): Modifier {
    // As in the lazy variant, recomposition happens only when top or bottom visibility flips.
    val visible by remember(state) {
        derivedStateOf { scrollEdgeFadeVisibility(state.canScrollBackward, state.canScrollForward) }
    }
    return drawScrollEdgeFade(visible.top, visible.bottom, color, height)
}

private fun Modifier.drawScrollEdgeFade(
    showTop: Boolean,
    showBottom: Boolean,
    color: Color,
    height: Dp,
): Modifier = this.drawWithCache {
    // Clamp the fade band so it never exceeds ~22% of the viewport.
    val bandPx = height.toPx().coerceIn(0f, size.height * 0.22f)
    // The fade peaks at 78% of the colour's own alpha, so content stays faintly visible; an opaque
    // background gives alpha 0.78.
    val solid = color.copy(alpha = color.alpha * 0.78f)
    // Example: 18dp at density 2 is 36px, and in a 100px viewport the band is capped at 22px.
    val topBrush = Brush.verticalGradient(
        colors = listOf(solid, Color.Transparent),
        startY = 0f,
        endY = bandPx,
    )
    val bottomStart = (size.height - bandPx).coerceAtLeast(0f)
    val bottomBrush = Brush.verticalGradient(
        colors = listOf(Color.Transparent, solid),
        startY = bottomStart,
        endY = size.height,
    )
    onDrawWithContent {
        // Content is drawn first so the fades sit over it without clipping anything.
        drawContent()
        // A zero-height viewport or a zero height leaves no band, so no fade is drawn.
        if (bandPx <= 0f) return@onDrawWithContent
        if (showTop) {
            drawRect(brush = topBrush, topLeft = Offset(0f, 0f), size = Size(size.width, bandPx))
        }
        if (showBottom) {
            drawRect(
                brush = bottomBrush,
                topLeft = Offset(0f, bottomStart),
                size = Size(size.width, bandPx),
            )
        }
    }
}
