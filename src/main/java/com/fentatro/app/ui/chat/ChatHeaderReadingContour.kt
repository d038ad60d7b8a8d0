/*
 * Draws a rounded-rectangle outline whose traced length shows reading progress, and fades it in
 * and out. The composable normalizes the incoming progress, remembers the last non-null value and
 * animates an alpha toward 1 or 0. It hands both to the private draw helper. That helper builds
 * the full outline path, measures its perimeter and strokes only the leading fraction. The outline
 * starts at the top center and runs clockwise.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis

@Composable
fun ChatHeaderReadingContour(
    progress: Float?,
    activity: ChatHeaderActivity,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Null unless progress is finite and the activity is Ready, so any other activity starts the
    // fade-out.
    val normalizedProgress = normalizedChatHeaderReadingProgress(progress, activity)
    // Keeps the last shown progress so the outline stays visible while it fades out.
    val lastProgress = remember { mutableStateOf(0f) }
    // Assigned during composition, and only for non-null values, so a null progress leaves the
    // previous length in place for the fade.
    if (normalizedProgress != null) lastProgress.value = normalizedProgress
    // Targets 1 while progress exists and 0 otherwise; the 180 ms base duration is passed through
    // motionDurationMillis with the reduce-animations flag.
    val alpha by animateFloatAsState(
        targetValue = if (normalizedProgress == null) 0f else 1f,
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 180),
            easing = FentatroMotion.standardEasing,
        ),
        label = "chat-header-reading-contour-alpha",
    )
    // Once the fade is effectively finished, the Canvas is left out of composition entirely.
    if (alpha <= 0.001f) return

    Canvas(modifier = modifier) {
        drawChatHeaderReadingContour(
            progress = normalizedProgress ?: lastProgress.value,
            alpha = alpha,
            color = colors.primary,
        )
    }
}

/**
 * A null progress stays null through the safe calls. Example: 1.4 with Ready gives 1f, NaN gives
 * null, and 0.5 with any non-Ready activity gives null.
 */
fun normalizedChatHeaderReadingProgress(progress: Float?, activity: ChatHeaderActivity): Float? =
    progress?.takeIf { it.isFinite() && activity == ChatHeaderActivity.Ready }
        ?.coerceIn(0f, 1f)

private fun DrawScope.drawChatHeaderReadingContour(
    progress: Float,
    alpha: Float,
    color: Color,
) {
    // Clamped again because this helper does not rely on the caller. Zero progress or an empty
    // canvas draws nothing.
    val clampedProgress = progress.coerceIn(0f, 1f)
    if (clampedProgress <= 0f || size.width <= 0f || size.height <= 0f) return

    val strokeWidth = 1.5.dp.toPx()
    // Insetting by half the stroke width keeps the whole stroke inside the canvas bounds.
    val inset = strokeWidth / 2f
    val right = size.width - inset
    val bottom = size.height - inset
    if (right <= inset || bottom <= inset) return

    // The cap keeps opposite arcs from overlapping. Example: 100×40 px with a 3 px stroke and 24
    // dp = 48 px gives inset 1.5, right 98.5 and bottom 38.5. The radius is then min(46.5, 48.5,
    // 18.5) = 18.5, which makes pill-shaped ends.
    val radius = minOf(
        24.dp.toPx() - inset,
        (right - inset) * 0.5f,
        (bottom - inset) * 0.5f,
    ).coerceAtLeast(0f)
    val centerX = (inset + right) * 0.5f
    // Starting and ending at the top center makes progress grow clockwise from the middle of the
    // top edge: top-right, bottom-right, bottom-left, top-left.
    val path = Path().apply {
        moveTo(centerX, inset)
        lineTo(right - radius, inset)
        arcTo(Rect(right - radius * 2f, inset, right, inset + radius * 2f), -90f, 90f, false)
        lineTo(right, bottom - radius)
        arcTo(Rect(right - radius * 2f, bottom - radius * 2f, right, bottom), 0f, 90f, false)
        lineTo(inset + radius, bottom)
        arcTo(Rect(inset, bottom - radius * 2f, inset + radius * 2f, bottom), 90f, 90f, false)
        lineTo(inset, inset + radius)
        arcTo(Rect(inset, inset, inset + radius * 2f, inset + radius * 2f), 180f, 90f, false)
        lineTo(centerX, inset)
        close()
    }
    val measure = PathMeasure().also { it.setPath(path, false) }
    val progressPath = Path()
    // Extracts the segment from the start to the progress fraction of the perimeter, so 0.25
    // strokes the first quarter of the outline.
    measure.getSegment(0f, measure.length * clampedProgress, progressPath, true)
    // Peak opacity is 94% of the theme primary, scaled further by the fade alpha.
    drawPath(
        path = progressPath,
        color = color.copy(alpha = alpha * 0.94f),
        style = Stroke(
            width = strokeWidth,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}
