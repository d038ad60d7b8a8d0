/*
 * Draws small line-art glyphs on a Compose Canvas, choosing the shape by a FlowIconKind value, and
 * wraps one glyph in a rounded tinted tile. FlowIconTile sizes a Box, styles it with
 * softNeumorphicSurface and then hands its tint and icon size to FlowLineIcon, which does all the
 * drawing. Every coordinate is a fraction of the canvas width or height, so one glyph scales to
 * any size. Most kinds share one round-capped stroke whose width follows the smaller side, while a
 * few use their own thinner stroke or a fill. Nothing is kept between draws, since paths are
 * rebuilt from the current size on each draw.
 */
package com.fentatro.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

/**
 * A rounded, tinted tile with a line icon centred inside. The colour defaults are read from
 * LocalErmColors at the call site.
 */
@Composable
fun FlowIconTile(
    kind: FlowIconKind,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    cornerRadius: Dp = 9.dp,
    iconSize: Dp = 17.dp,
    tint: Color = LocalErmColors.current.accentIcon,
    background: Color = LocalErmColors.current.primary.copy(alpha = 0.14f),
    border: Color = LocalErmColors.current.primary.copy(alpha = 0.22f)
) {
    // Built from cornerRadius and passed to softNeumorphicSurface together with background, border
    // and a fixed 2.dp argument.
    val shape = RoundedCornerShape(cornerRadius)
    // The caller's modifier comes first, then the fixed size, then the surface, so outer modifiers
    // wrap the whole tile. With the defaults a 17.dp icon centred in a 32.dp tile leaves 7.5.dp on
    // each side.
    Box(
        modifier = modifier
            .size(size)
            .softNeumorphicSurface(background, border, shape, 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // The icon gets a fresh Modifier sized by iconSize rather than the tile's modifier, so
        // caller modifiers never reach the glyph.
        FlowLineIcon(
            kind = kind,
            color = tint,
            modifier = Modifier.size(iconSize)
        )
    }
}

/**
 * Draws the glyph for kind in a single colour over the whole canvas. Canvas takes its size only
 * from the modifier, so callers must give it one, as FlowIconTile does with iconSize.
 */
@Composable
fun FlowLineIcon(
    kind: FlowIconKind,
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // w and h scale x and y separately, so a non-square canvas stretches the glyphs, while
        // circle radii come from w alone.
        val w = size.width
        val h = size.height
        // Stroke width is 11% of the smaller side, in pixels, with a floor of 2px. For example,
        // 17.dp at density 2 is 34px and gives about 3.74px, but at density 1 the 17px canvas
        // gives 1.87px, which is raised to 2px.
        val stroke = Stroke(width = (size.minDimension * 0.11f).coerceAtLeast(2f), cap = StrokeCap.Round)
        // Reused for every drawLine width and as the base for dot radii, so lines, outlines and
        // dots stay in proportion to each other.
        val strokeWidth = stroke.width

        // Passing style = stroke draws an outline, and leaving style out fills the shape, which is
        // how the dots, the Stop square and the Incognito mask come out solid.
        when (kind) {
            FlowIconKind.Account -> {
                // The head ring has a radius of 0.16w. Below it, the shoulders are two cubics that
                // meet at (0.5, 0.55) and are stroked as an open curve.
                drawCircle(color, radius = w * 0.16f, center = Offset(w * 0.5f, h * 0.29f), style = stroke)
                val body = Path().apply {
                    moveTo(w * 0.18f, h * 0.79f)
                    cubicTo(w * 0.22f, h * 0.62f, w * 0.36f, h * 0.55f, w * 0.5f, h * 0.55f)
                    cubicTo(w * 0.64f, h * 0.55f, w * 0.78f, h * 0.62f, w * 0.82f, h * 0.79f)
                }
                drawPath(body, color, style = stroke)
            }
            FlowIconKind.Alert -> {
                // With no centre given, drawCircle uses the canvas centre, so this ring has a
                // radius of 0.42w around the middle. The dot below the bar is filled with a radius
                // of 0.65 × strokeWidth.
                drawCircle(color, radius = w * 0.42f, style = stroke)
                drawLine(color, Offset(w * 0.5f, h * 0.26f), Offset(w * 0.5f, h * 0.55f), strokeWidth, StrokeCap.Round)
                drawCircle(color, radius = strokeWidth * 0.65f, center = Offset(w * 0.5f, h * 0.72f))
            }
            FlowIconKind.ArrowUp -> {
                // The shaft and both head strokes end at the same tip (0.5, 0.22), and the round
                // caps hide the joins.
                drawLine(color, Offset(w * 0.5f, h * 0.78f), Offset(w * 0.5f, h * 0.22f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.28f, h * 0.42f), Offset(w * 0.5f, h * 0.22f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.72f, h * 0.42f), Offset(w * 0.5f, h * 0.22f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Book -> {
                // Open-book glyph, drawn with a thinner stroke than the shared one.
                val bookStrokeWidth = (size.minDimension * 0.085f).coerceAtLeast(1.5f)
                val bookStroke = Stroke(width = bookStrokeWidth, cap = StrokeCap.Round)
                // The two closed halves mirror each other about x = 0.5 (0.13↔0.87, 0.28↔0.72,
                // 0.40↔0.60) and share the spine from y 0.30 to 0.82.
                val page = Path().apply {
                    moveTo(w * 0.13f, h * 0.20f)
                    cubicTo(w * 0.28f, h * 0.16f, w * 0.40f, h * 0.20f, w * 0.50f, h * 0.30f)
                    lineTo(w * 0.50f, h * 0.82f)
                    cubicTo(w * 0.39f, h * 0.72f, w * 0.27f, h * 0.68f, w * 0.13f, h * 0.72f)
                    close()
                }
                val right = Path().apply {
                    moveTo(w * 0.87f, h * 0.20f)
                    cubicTo(w * 0.72f, h * 0.16f, w * 0.60f, h * 0.20f, w * 0.50f, h * 0.30f)
                    lineTo(w * 0.50f, h * 0.82f)
                    cubicTo(w * 0.61f, h * 0.72f, w * 0.73f, h * 0.68f, w * 0.87f, h * 0.72f)
                    close()
                }
                drawPath(page, color, style = bookStroke)
                drawPath(right, color, style = bookStroke)
            }
            FlowIconKind.Brief -> {
                // With no cornerRadius passed, drawRoundRect uses zero corners, so this outline is
                // square-cornered. The three text lines shorten from 0.66 to 0.62 to 0.54 in x.
                drawRoundRect(color, Offset(w * 0.22f, h * 0.16f), Size(w * 0.56f, h * 0.68f), style = stroke)
                drawLine(color, Offset(w * 0.34f, h * 0.36f), Offset(w * 0.66f, h * 0.36f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.34f, h * 0.52f), Offset(w * 0.62f, h * 0.52f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.34f, h * 0.68f), Offset(w * 0.54f, h * 0.68f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Calendar -> {
                // The header line sits at y 0.4, inside the box from 0.2 to 0.84. The two rings
                // run from 0.12, above the box top, down to 0.28.
                drawRoundRect(color, Offset(w * 0.16f, h * 0.2f), Size(w * 0.68f, h * 0.64f), style = stroke)
                drawLine(color, Offset(w * 0.16f, h * 0.4f), Offset(w * 0.84f, h * 0.4f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.34f, h * 0.12f), Offset(w * 0.34f, h * 0.28f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.66f, h * 0.12f), Offset(w * 0.66f, h * 0.28f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Cart -> {
                // The handle leads into a slanted side down to (0.36, 0.64). The basket outline
                // and the two filled wheels are placed on their own and are not joined to the
                // side.
                drawLine(color, Offset(w * 0.14f, h * 0.24f), Offset(w * 0.26f, h * 0.24f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.26f, h * 0.24f), Offset(w * 0.36f, h * 0.64f), strokeWidth, StrokeCap.Round)
                drawRoundRect(color, Offset(w * 0.34f, h * 0.34f), Size(w * 0.48f, h * 0.24f), style = stroke)
                drawCircle(color, radius = strokeWidth * 0.62f, center = Offset(w * 0.44f, h * 0.78f))
                drawCircle(color, radius = strokeWidth * 0.62f, center = Offset(w * 0.74f, h * 0.78f))
            }
            FlowIconKind.Chat -> {
                // A single short line from the bubble's bottom edge at y 0.68 forms the tail.
                drawRoundRect(color, Offset(w * 0.16f, h * 0.2f), Size(w * 0.68f, h * 0.48f), style = stroke)
                drawLine(color, Offset(w * 0.34f, h * 0.68f), Offset(w * 0.26f, h * 0.82f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Check -> {
                // The two strokes share the vertex (0.42, 0.72), which forms the tick's bottom
                // point.
                drawLine(color, Offset(w * 0.22f, h * 0.54f), Offset(w * 0.42f, h * 0.72f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.42f, h * 0.72f), Offset(w * 0.78f, h * 0.28f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Computer -> {
                // The stand's upright starts at the screen's bottom edge (0.2 + 0.46 = 0.66) and
                // ends just above the base line at 0.8.
                drawRoundRect(color, Offset(w * 0.14f, h * 0.2f), Size(w * 0.72f, h * 0.46f), style = stroke)
                drawLine(color, Offset(w * 0.5f, h * 0.66f), Offset(w * 0.5f, h * 0.78f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.34f, h * 0.8f), Offset(w * 0.66f, h * 0.8f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Database -> {
                // The top ellipse spans y 0.14 to 0.40, so its middle is at 0.27, where the side
                // lines start. Compose measures arc angles clockwise from the positive x axis with
                // y pointing down, so 0 to 180 degrees draws the lower half. The second arc's oval
                // spans 0.60 to 0.84 with its middle at 0.72, matching where the side lines end.
                drawOval(color, Offset(w * 0.18f, h * 0.14f), Size(w * 0.64f, h * 0.26f), style = stroke)
                drawLine(color, Offset(w * 0.18f, h * 0.27f), Offset(w * 0.18f, h * 0.72f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.82f, h * 0.27f), Offset(w * 0.82f, h * 0.72f), strokeWidth, StrokeCap.Round)
                drawArc(color, 0f, 180f, false, Offset(w * 0.18f, h * 0.38f), Size(w * 0.64f, h * 0.24f), style = stroke)
                drawArc(color, 0f, 180f, false, Offset(w * 0.18f, h * 0.6f), Size(w * 0.64f, h * 0.24f), style = stroke)
            }
            FlowIconKind.Globe -> {
                // The outer circle reaches from 0.14 to 0.86 vertically (0.5 ± 0.36). The meridian
                // oval spans the same height, and the equator spans the same width.
                drawCircle(color, radius = w * 0.36f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                drawOval(color, Offset(w * 0.34f, h * 0.14f), Size(w * 0.32f, h * 0.72f), style = stroke)
                drawLine(color, Offset(w * 0.16f, h * 0.5f), Offset(w * 0.84f, h * 0.5f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.HeartPulse -> {
                // Five segments, each starting where the previous one ends, make one continuous
                // pulse trace.
                drawLine(color, Offset(w * 0.14f, h * 0.48f), Offset(w * 0.28f, h * 0.48f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.28f, h * 0.48f), Offset(w * 0.36f, h * 0.34f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.36f, h * 0.34f), Offset(w * 0.48f, h * 0.68f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.48f, h * 0.68f), Offset(w * 0.58f, h * 0.42f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.58f, h * 0.42f), Offset(w * 0.84f, h * 0.42f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Incognito -> {
                // Filled mask outline plus two closed eye rings; the EvenOdd
                // fill type turns the rings into cutouts.
                val incognito = Path().apply {
                    // Under EvenOdd, points inside both the mask and an eye ring are counted twice
                    // and left unfilled. Each ring must therefore be closed and lie inside the
                    // mask. The mask is symmetric about x = 0.5, and so are the two rings.
                    fillType = PathFillType.EvenOdd
                    moveTo(w * 0.07f, h * 0.31f)
                    cubicTo(w * 0.22f, h * 0.18f, w * 0.39f, h * 0.20f, w * 0.50f, h * 0.35f)
                    cubicTo(w * 0.61f, h * 0.20f, w * 0.78f, h * 0.18f, w * 0.93f, h * 0.31f)
                    cubicTo(w * 0.90f, h * 0.58f, w * 0.77f, h * 0.77f, w * 0.59f, h * 0.69f)
                    cubicTo(w * 0.54f, h * 0.67f, w * 0.52f, h * 0.61f, w * 0.50f, h * 0.55f)
                    cubicTo(w * 0.48f, h * 0.61f, w * 0.46f, h * 0.67f, w * 0.41f, h * 0.69f)
                    cubicTo(w * 0.23f, h * 0.77f, w * 0.10f, h * 0.58f, w * 0.07f, h * 0.31f)
                    close()
                    // Left eyeglass - closed ring so EvenOdd punches a hole.
                    moveTo(w * 0.19f, h * 0.40f)
                    cubicTo(w * 0.27f, h * 0.34f, w * 0.39f, h * 0.35f, w * 0.45f, h * 0.45f)
                    cubicTo(w * 0.38f, h * 0.57f, w * 0.26f, h * 0.57f, w * 0.19f, h * 0.40f)
                    close()
                    // Right eyeglass - matching closed ring.
                    moveTo(w * 0.55f, h * 0.45f)
                    cubicTo(w * 0.61f, h * 0.35f, w * 0.73f, h * 0.34f, w * 0.81f, h * 0.40f)
                    cubicTo(w * 0.74f, h * 0.57f, w * 0.62f, h * 0.57f, w * 0.55f, h * 0.45f)
                    close()
                }
                drawPath(incognito, color)
            }
            FlowIconKind.Key -> {
                // The ring's right edge is at x 0.48 (0.32 + 0.16), so the shaft starting at 0.45
                // overlaps it slightly. The single tooth hangs down from x 0.68.
                drawCircle(color, radius = w * 0.16f, center = Offset(w * 0.32f, h * 0.44f), style = stroke)
                drawLine(color, Offset(w * 0.45f, h * 0.5f), Offset(w * 0.82f, h * 0.5f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.68f, h * 0.5f), Offset(w * 0.68f, h * 0.64f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Logout -> {
                // The first three lines form a bracket open to the right. The last three form an
                // arrow whose shaft and both head strokes end at the tip (0.84, 0.5).
                drawLine(color, Offset(w * 0.18f, h * 0.22f), Offset(w * 0.18f, h * 0.78f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.18f, h * 0.22f), Offset(w * 0.44f, h * 0.22f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.18f, h * 0.78f), Offset(w * 0.44f, h * 0.78f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.42f, h * 0.5f), Offset(w * 0.84f, h * 0.5f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.68f, h * 0.34f), Offset(w * 0.84f, h * 0.5f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.68f, h * 0.66f), Offset(w * 0.84f, h * 0.5f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Mail -> {
                // Both flap lines start just inside the envelope's top corners and meet at (0.5,
                // 0.56).
                drawRoundRect(color, Offset(w * 0.12f, h * 0.24f), Size(w * 0.76f, h * 0.54f), style = stroke)
                drawLine(color, Offset(w * 0.16f, h * 0.3f), Offset(w * 0.5f, h * 0.56f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.84f, h * 0.3f), Offset(w * 0.5f, h * 0.56f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Memory -> {
                // Same layout as Brief, but the box and lines sit slightly higher.
                drawRoundRect(color, Offset(w * 0.22f, h * 0.18f), Size(w * 0.56f, h * 0.64f), style = stroke)
                drawLine(color, Offset(w * 0.34f, h * 0.34f), Offset(w * 0.66f, h * 0.34f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.34f, h * 0.5f), Offset(w * 0.62f, h * 0.5f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.34f, h * 0.66f), Offset(w * 0.54f, h * 0.66f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Mic -> {
                // The capsule is a square-cornered rectangle. The arc is the lower half of an oval
                // spanning y 0.30 to 0.66, so its bottom meets the stem, which starts at 0.66.
                drawRoundRect(color, Offset(w * 0.36f, h * 0.14f), Size(w * 0.28f, h * 0.46f), style = stroke)
                drawArc(color, 0f, 180f, false, Offset(w * 0.22f, h * 0.3f), Size(w * 0.56f, h * 0.36f), style = stroke)
                drawLine(color, Offset(w * 0.5f, h * 0.66f), Offset(w * 0.5f, h * 0.8f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.36f, h * 0.8f), Offset(w * 0.64f, h * 0.8f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Notifications -> {
                // The closed bell outline ends in a flat rim at y 0.72.
                val bell = Path().apply {
                    moveTo(w * 0.2f, h * 0.72f)
                    lineTo(w * 0.28f, h * 0.6f)
                    lineTo(w * 0.28f, h * 0.42f)
                    cubicTo(w * 0.28f, h * 0.26f, w * 0.38f, h * 0.17f, w * 0.5f, h * 0.17f)
                    cubicTo(w * 0.62f, h * 0.17f, w * 0.72f, h * 0.26f, w * 0.72f, h * 0.42f)
                    lineTo(w * 0.72f, h * 0.6f)
                    lineTo(w * 0.8f, h * 0.72f)
                    close()
                }
                drawPath(bell, color, style = stroke)
                // Sweeping from 8 to 172 degrees draws most of the lower half of an oval spanning
                // y 0.68 to 0.85, which forms the clapper below the rim.
                drawArc(color, 8f, 164f, false, Offset(w * 0.4f, h * 0.68f), Size(w * 0.2f, h * 0.17f), style = stroke)
            }
            FlowIconKind.Palette -> {
                // The outline is one closed path. The indent formed by the third and fourth cubics
                // forms the thumb notch on the right.
                val palette = Path().apply {
                    moveTo(w * 0.5f, h * 0.14f)
                    cubicTo(w * 0.28f, h * 0.14f, w * 0.13f, h * 0.3f, w * 0.13f, h * 0.51f)
                    cubicTo(w * 0.13f, h * 0.73f, w * 0.31f, h * 0.87f, w * 0.5f, h * 0.87f)
                    cubicTo(w * 0.61f, h * 0.87f, w * 0.67f, h * 0.8f, w * 0.64f, h * 0.7f)
                    cubicTo(w * 0.61f, h * 0.6f, w * 0.68f, h * 0.53f, w * 0.79f, h * 0.53f)
                    cubicTo(w * 0.88f, h * 0.53f, w * 0.91f, h * 0.47f, w * 0.87f, h * 0.38f)
                    cubicTo(w * 0.8f, h * 0.22f, w * 0.66f, h * 0.14f, w * 0.5f, h * 0.14f)
                    close()
                }
                drawPath(palette, color, style = stroke)
                // The three paint dots are filled, with a radius of 0.72 × strokeWidth, so they
                // grow with the stroke.
                drawCircle(color, radius = strokeWidth * 0.72f, center = Offset(w * 0.32f, h * 0.39f))
                drawCircle(color, radius = strokeWidth * 0.72f, center = Offset(w * 0.49f, h * 0.29f))
                drawCircle(color, radius = strokeWidth * 0.72f, center = Offset(w * 0.67f, h * 0.36f))
            }
            FlowIconKind.Paperclip -> {
                // Two open arcs nest one inside the other. The outer one starts at 205 degrees and
                // sweeps 265, ending at 110 degrees.
                drawArc(color, 205f, 265f, false, Offset(w * 0.18f, h * 0.08f), Size(w * 0.58f, h * 0.76f), style = stroke)
                drawArc(color, 200f, 250f, false, Offset(w * 0.34f, h * 0.22f), Size(w * 0.36f, h * 0.5f), style = stroke)
            }
            FlowIconKind.Plane -> {
                // Three separate strokes: a long diagonal body and two short crossing wings.
                drawLine(color, Offset(w * 0.14f, h * 0.62f), Offset(w * 0.86f, h * 0.28f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.28f, h * 0.42f), Offset(w * 0.54f, h * 0.44f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.48f, h * 0.72f), Offset(w * 0.62f, h * 0.4f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Search -> {
                // The lens has its centre at 0.42 and a radius of 0.25w. Its edge along the
                // diagonal lies near 0.42 + 0.25/√2 ≈ 0.597, so the handle starting at 0.6 just
                // touches it.
                drawCircle(color, radius = w * 0.25f, center = Offset(w * 0.42f, h * 0.42f), style = stroke)
                drawLine(color, Offset(w * 0.6f, h * 0.6f), Offset(w * 0.82f, h * 0.82f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Settings -> {
                // Each knob is drawn after its track line, so the filled circle, with a radius of
                // 1.15 × strokeWidth, sits on top of the line.
                drawLine(color, Offset(w * 0.16f, h * 0.28f), Offset(w * 0.84f, h * 0.28f), strokeWidth, StrokeCap.Round)
                drawCircle(color, radius = strokeWidth * 1.15f, center = Offset(w * 0.38f, h * 0.28f))
                drawLine(color, Offset(w * 0.16f, h * 0.5f), Offset(w * 0.84f, h * 0.5f), strokeWidth, StrokeCap.Round)
                drawCircle(color, radius = strokeWidth * 1.15f, center = Offset(w * 0.66f, h * 0.5f))
                drawLine(color, Offset(w * 0.16f, h * 0.72f), Offset(w * 0.84f, h * 0.72f), strokeWidth, StrokeCap.Round)
                drawCircle(color, radius = strokeWidth * 1.15f, center = Offset(w * 0.46f, h * 0.72f))
            }
            FlowIconKind.Shield -> {
                // Six segments form a closed outline, each ending at the next one's start, and the
                // last returns to (0.5, 0.14).
                drawLine(color, Offset(w * 0.5f, h * 0.14f), Offset(w * 0.78f, h * 0.26f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.78f, h * 0.26f), Offset(w * 0.72f, h * 0.62f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.72f, h * 0.62f), Offset(w * 0.5f, h * 0.84f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.5f, h * 0.84f), Offset(w * 0.28f, h * 0.62f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.28f, h * 0.62f), Offset(w * 0.22f, h * 0.26f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.22f, h * 0.26f), Offset(w * 0.5f, h * 0.14f), strokeWidth, StrokeCap.Round)
            }
            FlowIconKind.Sidebar -> {
                // Rounded-rect panel with a vertical divider separating a narrow
                // side strip from the main area, drawn with a thinner stroke
                // than the shared one.
                val sidebarStrokeWidth = (size.minDimension * 0.065f).coerceAtLeast(1.2f)
                val sidebarStroke = Stroke(width = sidebarStrokeWidth, cap = StrokeCap.Round)
                drawRoundRect(
                    color,
                    Offset(w * 0.12f, h * 0.22f),
                    Size(w * 0.76f, h * 0.56f),
                    cornerRadius = CornerRadius(w * 0.12f, h * 0.12f),
                    style = sidebarStroke
                )
                // The divider runs over exactly the panel's height, from 0.22 to 0.78, at x 0.38.
                drawLine(color, Offset(w * 0.38f, h * 0.22f), Offset(w * 0.38f, h * 0.78f), sidebarStrokeWidth, StrokeCap.Round)
            }
            // With no style given, the square is filled rather than outlined.
            FlowIconKind.Stop -> drawRoundRect(color, Offset(w * 0.28f, h * 0.28f), Size(w * 0.44f, h * 0.44f))
            FlowIconKind.Trash -> {
                // The lid line is drawn first, then the handle above it, then the body outline
                // starting just below the lid at y 0.36.
                drawLine(color, Offset(w * 0.3f, h * 0.3f), Offset(w * 0.7f, h * 0.3f), strokeWidth, StrokeCap.Round)
                drawLine(color, Offset(w * 0.4f, h * 0.18f), Offset(w * 0.6f, h * 0.18f), strokeWidth, StrokeCap.Round)
                drawRoundRect(color, Offset(w * 0.32f, h * 0.36f), Size(w * 0.36f, h * 0.46f), style = stroke)
            }
            FlowIconKind.VoiceWave -> {
                // Bars sit at x 0.18, 0.34, 0.50, 0.66 and 0.82. Each spans amp × h centred on the
                // middle, so amp 0.88 runs from 0.06h to 0.94h. Round caps extend each bar by half
                // a stroke at both ends.
                floatArrayOf(0.32f, 0.6f, 0.88f, 0.66f, 0.38f).forEachIndexed { index, amp ->
                    val x = w * (0.18f + index * 0.16f)
                    drawLine(color, Offset(x, h * 0.5f - amp * h / 2f), Offset(x, h * 0.5f + amp * h / 2f), strokeWidth, StrokeCap.Round)
                }
            }
            FlowIconKind.Weather -> {
                // The sun ring spans 0.3 to 0.7, and the rays run from 0.12 to 0.24 and from 0.76
                // to 0.88, which leaves a gap between rays and ring.
                drawCircle(color, radius = w * 0.2f, center = Offset(w * 0.5f, h * 0.5f), style = stroke)
                listOf(
                    Offset(w * 0.5f, h * 0.12f) to Offset(w * 0.5f, h * 0.24f),
                    Offset(w * 0.5f, h * 0.76f) to Offset(w * 0.5f, h * 0.88f),
                    Offset(w * 0.12f, h * 0.5f) to Offset(w * 0.24f, h * 0.5f),
                    Offset(w * 0.76f, h * 0.5f) to Offset(w * 0.88f, h * 0.5f)
                ).forEach { (start, end) -> drawLine(color, start, end, strokeWidth, StrokeCap.Round) }
            }
            FlowIconKind.WifiOff -> {
                // The two arcs start at 220 and 230 degrees, placing them around the top of their
                // ovals. With the filled dot at y 0.78 they form the signal, and the last line
                // slashes across it.
                drawArc(color, 220f, 100f, false, Offset(w * 0.12f, h * 0.24f), Size(w * 0.76f, h * 0.58f), style = stroke)
                drawArc(color, 230f, 80f, false, Offset(w * 0.26f, h * 0.42f), Size(w * 0.48f, h * 0.36f), style = stroke)
                drawCircle(color, radius = strokeWidth * 0.8f, center = Offset(w * 0.5f, h * 0.78f))
                drawLine(color, Offset(w * 0.2f, h * 0.18f), Offset(w * 0.8f, h * 0.86f), strokeWidth, StrokeCap.Round)
            }
        }
    }
}
