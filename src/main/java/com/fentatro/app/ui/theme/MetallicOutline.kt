/*
 * Draws a brushed-metal gradient border around Compose shapes. The border colour and a clamped
 * sheen strength produce a five-colour palette, which is laid onto fixed gradient positions.
 * Modifier.metallicOutline paints those stops as a diagonal stroke over the content. The stops are
 * built once per call, while stroke width, path and brush are rebuilt inside drawWithCache from
 * the current size.
 */
package com.fentatro.app.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

/**
 * Nine positions from 0 to 1; zip keeps only as many pairs as the shorter list, so the nine
 * colours below must stay matched to these.
 */
internal val metallicOutlineStopPositions = listOf(
    0f,
    0.180f,
    0.350f,
    0.455f,
    0.505f,
    0.565f,
    0.660f,
    0.840f,
    1f
)
private const val DefaultMetallicSheenStrength = 0.58f

/**
 * NaN or infinite input falls back to 0.58; finite input is clamped, so 1.5 becomes 1 and -0.2
 * becomes 0.
 */
internal fun normalizedMetallicSheenStrength(value: Float): Float =
    if (value.isFinite()) value.coerceIn(0f, 1f) else DefaultMetallicSheenStrength

internal fun metallicOutlinePalette(
    borderColor: Color,
    accentColor: Color,
    sheenStrength: Float = DefaultMetallicSheenStrength
): MetallicOutlinePalette {
    val sheen = normalizedMetallicSheenStrength(sheenStrength)
    val alpha = borderColor.alpha
    // Luminance of at least 0.45 picks the first amount of each pair below, and each amount is
    // scaled by sheen: at 0.58, shade mixes 0.12 × 0.58 ≈ 0.07 toward black.
    val darkBase = borderColor.luminance() >= 0.45f
    val accent = accentColor.takeUnless { it == Color.Unspecified } ?: borderColor

    // Every result is forced back to the border's alpha, so no stop is more or less opaque than
    // the border.
    fun mixWithAlpha(other: Color, amount: Float): Color =
        lerp(borderColor, other.copy(alpha = alpha), amount.coerceIn(0f, 1f)).copy(alpha = alpha)

    val shade = mixWithAlpha(Color.Black, (if (darkBase) 0.12f else 0.10f) * sheen)
    val highlight = mixWithAlpha(Color.White, (if (darkBase) 0.20f else 0.26f) * sheen)
    val accentGlint = mixWithAlpha(accent, (if (darkBase) 0.10f else 0.14f) * sheen)
    val brightGlint = lerp(
        accentGlint,
        Color.White.copy(alpha = alpha),
        (if (darkBase) 0.10f else 0.15f) * sheen
    ).copy(alpha = alpha)

    return MetallicOutlinePalette(
        base = borderColor,
        shade = shade,
        highlight = highlight,
        accentGlint = accentGlint,
        brightGlint = brightGlint
    )
}

internal fun metallicOutlineColorStops(
    borderColor: Color,
    accentColor: Color,
    sheenStrength: Float = DefaultMetallicSheenStrength
): List<Pair<Float, Color>> {
    val palette = metallicOutlinePalette(borderColor, accentColor, sheenStrength)
    return metallicOutlineStopPositions.zip(
        listOf(
            palette.highlight,
            palette.base,
            palette.shade,
            palette.base,
            palette.highlight,
            palette.brightGlint,
            palette.accentGlint,
            palette.shade,
            palette.highlight
        )
    )
}

private fun Outline.asClipPath(): Path = when (this) {
    is Outline.Rectangle -> Path().apply { addRect(rect) }
    is Outline.Rounded -> Path().apply { addRoundRect(roundRect) }
    is Outline.Generic -> path
}

internal fun Modifier.metallicOutline(
    shape: Shape,
    color: Color,
    accentColor: Color,
    strokeWidth: Dp = 1.dp,
    strength: Float = DefaultMetallicSheenStrength
): Modifier {
    // A zero, negative or non-finite width, or an unspecified or fully transparent colour, leaves
    // the modifier chain unchanged.
    if (strokeWidth.value <= 0f || !strokeWidth.value.isFinite() || color == Color.Unspecified || color.alpha <= 0f) {
        return this
    }

    val stops = metallicOutlineColorStops(color, accentColor, strength)
    return drawWithCache {
        // Capped at half the shorter side, so an 8 px stroke on a 40 × 10 px box becomes 5 px.
        val strokeWidthPx = strokeWidth.toPx().coerceAtMost(min(size.width, size.height) / 2f)
        val clipPath = shape.createOutline(size, layoutDirection, this).asClipPath()
        val brush = Brush.linearGradient(
            colorStops = stops.toTypedArray(),
            start = Offset.Zero,
            end = Offset(size.width, size.height)
        )
        onDrawWithContent {
            drawContent()
            if (strokeWidthPx > 0f) {
                // The stroke is centred on the outline; clipping to the shape keeps only the inner half.
                val drawContext = drawContext
                val contentSize = drawContext.size
                drawContext.canvas.save()
                try {
                    drawContext.transform.clipPath(clipPath)
                    // The width is doubled so that the half left after clipping is strokeWidthPx
                    // wide.
                    drawPath(
                        path = clipPath,
                        brush = brush,
                        style = Stroke(
                            width = strokeWidthPx * 2f
                        )
                    )
                } finally {
                    // Runs in finally so the clip is undone and the recorded size put back even if
                    // drawing throws.
                    drawContext.canvas.restore()
                    drawContext.size = contentSize
                }
            }
        }
    }
}
