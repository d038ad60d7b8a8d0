/*
 * Turns plot requests into function plots and draws them in chat. parseMathPlotSpec reads a fenced
 * plot block and inferMathPlotSpec guesses a spec from a user prompt; both produce a MathPlotSpec.
 * toMarkdownPlotBlock writes a spec back as a fence that parseMathPlotSpec accepts, and
 * ensureMathPlotInResponse puts that fence in front of a model reply. MathPlotCard samples each
 * series with evaluateMathExpression, gets y bounds from plotYBounds and draws grid, axes, curves
 * and legend on a Canvas. Series are admitted only if the same evaluator gives a finite value at
 * one or more fixed sample x values.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.util.platformRegex
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

/**
 * Function plots for assistant code blocks such as `fentatro-plot`.
 */
private val plotFenceLanguages = setOf("plot", "graph", "fentatro-plot", "math-plot", "ermolai-plot")

/**
 * Case-insensitive and Unicode-aware; it matches whole words: plot, chart, or one of several
 * Cyrillic stems followed by any letters.
 */
private val plotIntentPattern = platformRegex("""(?iu)\b(график\p{L}*|построй\p{L}*|изобрази\p{L}*\s+функц\p{L}*|plot|chart)\b""")
/**
 * Group 1 captures the text after "y =" or a one-letter "f(x) =" up to the first comma, semicolon
 * or newline, so "plot y = x^2, please" yields "x^2".
 */
private val explicitFunctionPattern = platformRegex("""(?i)(?:y|[a-z]\s*\(\s*x\s*\))\s*=\s*([^,;\n]+)""")

/**
 * Returns null for a null or non-plot fence language, for a body with no usable series, and for a
 * range that is not increasing. Lines are read in order, so a later title or range line replaces
 * an earlier one, and lines matching no branch are ignored.
 */
fun parseMathPlotSpec(language: String?, body: String): MathPlotSpec? {
    val normalizedLanguage = language?.trim()?.lowercase()
    if (normalizedLanguage !in plotFenceLanguages) return null

    var title = "График функции"
    val series = mutableListOf<MathPlotSeries>()
    var xMin = -10.0
    var xMax = 10.0

    body.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { line ->
            when {
                // The title is cut to 80 characters, and a blank title keeps the one set before
                // it.
                line.startsWith("title:", ignoreCase = true) ->
                    title = line.substringAfter(':').trim().take(80).ifBlank { title }

                // A range that parsePlotRange rejects leaves the current bounds, which start at
                // -10..10.
                line.startsWith("x:", ignoreCase = true) || line.startsWith("range:", ignoreCase = true) -> {
                    parsePlotRange(line.substringAfter(':'))?.let { (min, max) ->
                        xMin = min
                        xMax = max
                    }
                }

                // The prefix checks come first, so "title: a = b" is a title and not a series.
                // Only the first '=' splits label from expression.
                line.contains('=') -> {
                    val label = line.substringBefore('=').trim()
                    val expression = line.substringAfter('=').trim()
                    // The label must match in full: y, y followed by digits, or a single letter
                    // applied to x, such as "f (x)". Expressions the evaluator cannot compute at
                    // any sample point are dropped silently.
                    if (label.matches(platformRegex("""(?i)(?:y\d*|[a-z]\s*\(\s*x\s*\))""")) &&
                        expression.isNotBlank() &&
                        isSupportedPlotExpression(expression)
                    ) {
                        // Spaces are removed from the label, so "f (x)" is shown as "f(x)".
                        series += MathPlotSeries(label = label.replace(" ", ""), expression = expression)
                    }
                }
            }
        }

    // At most four series are kept, in the order they appeared.
    val safeSeries = series.take(4)
    if (safeSeries.isEmpty() || !(xMax > xMin)) return null
    return MathPlotSpec(title = title, xMin = xMin, xMax = xMax, series = safeSeries)
}

/**
 * Returns null unless the prompt shows plot intent. An explicit "y = ..." expression takes
 * priority; with none, keywords pick a ready-made spec.
 */
fun inferMathPlotSpec(prompt: String): MathPlotSpec? {
    if (!plotIntentPattern.containsMatchIn(prompt)) return null

    val explicit = explicitFunctionPattern.find(prompt)
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()

    val lowercase = prompt.lowercase()
    // Any of three stems in the lowercased prompt marks an ellipse request.
    val ellipse = listOf("эллип", "элип", "элиас").any { lowercase.contains(it) }
    // The ellipse preset is used only when no explicit function was found.
    if (explicit == null && ellipse) {
        // Each series is y as a function of x, so the ellipse with semi-axes 5 and 4 is drawn as
        // an upper and a lower half, y = ±4·sqrt(1 − x²/25), over x from -5 to 5.
        return MathPlotSpec(
            title = "Эллипс: x² / 25 + y² / 16 = 1",
            xMin = -5.0,
            xMax = 5.0,
            series = listOf(
                MathPlotSeries("y1", "4*sqrt(1-x^2/25)"),
                MathPlotSeries("y2", "-4*sqrt(1-x^2/25)"),
            ),
        )
    }

    // An explicit expression the evaluator rejects falls through to the keywords, which are
    // checked in order, so a prompt naming both a parabola and sin gets "x^2". No match returns
    // null.
    val inferred = explicit?.takeIf(::isSupportedPlotExpression) ?: when {
        lowercase.contains("квадратич") || lowercase.contains("парабол") -> "x^2"
        lowercase.contains("кубическ") -> "x^3"
        lowercase.contains("синус") || lowercase.contains("sin") -> "sin(x)"
        lowercase.contains("косинус") || lowercase.contains("cos") -> "cos(x)"
        lowercase.contains("экспонент") || lowercase.contains("e^x") -> "exp(x)"
        lowercase.contains("линейн") -> "x"
        else -> null
    } ?: return null

    return MathPlotSpec(
        title = "График: y = $inferred",
        xMin = -10.0,
        xMax = 10.0,
        series = listOf(MathPlotSeries("y", inferred)),
    )
}

/**
 * The fence tag is in plotFenceLanguages and the range uses "..", so parseMathPlotSpec reads this
 * text back into the same title and series.
 */
fun MathPlotSpec.toMarkdownPlotBlock(): String = buildString {
    append("```ermolai-plot\n")
    append("title: ").append(title).append('\n')
    // formatPlotNumber may print a decimal comma under some locales; parsePlotRange accepts either
    // separator.
    append("x: ").append(xMin.formatPlotNumber()).append("..").append(xMax.formatPlotNumber()).append('\n')
    series.forEach { item ->
        append(item.label).append(" = ").append(item.expression).append('\n')
    }
    append("```")
}

/**
 * Puts the plot block in front of a response that has none, dropping paragraphs
 * in which the model says it cannot draw the graph.
 */
fun ensureMathPlotInResponse(response: String, plot: MathPlotSpec?): String {
    // Replies that already contain a line opening a plot fence, such as "```plot", are returned
    // unchanged. A bare "```" gives an empty tag that is not in the set.
    if (plot == null) return response
    if (response.lineSequence().any { line ->
            val fence = line.trim()
            fence.startsWith("```") && fence.removePrefix("```").trim().lowercase().let {
                it in plotFenceLanguages
            }
        }
    ) return response
    // A short reply saying web search is off is dropped whole and replaced by a fixed message.
    val webSearchDisabledRefusal = isWebSearchDisabledRefusal(response)

    val cleaned = response
        .trim()
        .let { if (webSearchDisabledRefusal) "" else removePlotCapabilityRefusals(it) }

    // The plot block always comes first, then the cleaned reply or a fallback line when nothing is
    // left, separated by a blank line.
    return listOf(
        plot.toMarkdownPlotBlock(),
        cleaned.ifBlank {
            if (webSearchDisabledRefusal) {
                "График построен прямо в приложении — интернет для этого не нужен."
            } else {
                "График построен прямо в приложении."
            }
        },
    ).filter { it.isNotBlank() }.joinToString("\n\n")
}

/**
 * Paragraphs are split on blank or whitespace-only lines and joined again with exactly one blank
 * line, so spacing between the kept paragraphs is normalised.
 */
private fun removePlotCapabilityRefusals(text: String): String =
    text
        .split(platformRegex("""\n\s*\n"""))
        .filterNot { it.isPlotCapabilityRefusal() }
        .joinToString("\n\n")
        .trim()

/**
 * A paragraph counts as a refusal only when it holds all three: a negation phrase, a graph word
 * and a verb stem for showing or drawing.
 */
private fun String.isPlotCapabilityRefusal(): Boolean {
    val value = lowercase()
    val negation = listOf("не могу", "не умею", "невозможно").any { it in value }
    val graph = "график" in value || "парабол" in value
    val request = listOf("отобраз", "показ", "постро", "нарис", "интерактив").any { it in value }
    return negation && graph && request
}

/**
 * The length limit of 319 characters keeps longer answers that merely mention web search from
 * being discarded.
 */
private fun isWebSearchDisabledRefusal(text: String): Boolean {
    val value = text.lowercase()
    return "поиск в интернете" in value &&
        ("выключен" in value || "включите" in value) &&
        text.length < 320
}

/**
 * Takes the first pair of numbers separated by "..", "…" or ";", with dot or comma decimals;
 * "-2,5..4" gives (-2.5, 4.0). Exponent notation is not matched.
 */
private fun parsePlotRange(raw: String): Pair<Double, Double>? {
    val numbers = platformRegex("""(-?\d+(?:[.,]\d+)?)\s*(?:\.\.|…|;)\s*(-?\d+(?:[.,]\d+)?)""")
        .find(raw)
        ?: return null
    val min = numbers.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
    val max = numbers.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return null
    // Reversed or equal bounds, and spans wider than 10000, return null.
    return if (max > min && max - min <= 10_000.0) min to max else null
}

/**
 * Whole numbers print without decimals (-10.0 becomes "-10"); others are rounded to two places in
 * the default locale.
 */
private fun Double.formatPlotNumber(): String =
    if (this % 1.0 == 0.0) toLong().toString() else String.format("%.2f", this)

/**
 * One finite result at any of the six points is enough, so sqrt(x) passes via the positive samples
 * even though negative x fail.
 */
private fun isSupportedPlotExpression(expression: String): Boolean {
    return listOf(-3.0, -1.0, 0.5, 1.0, 2.0, 3.0).any { sample ->
        evaluateMathExpression(expression, sample) != null
    }
}

/**
 * Any exception from parsing or evaluating becomes null, as do NaN and infinite results, so
 * callers only see finite values or null.
 */
fun evaluateMathExpression(expression: String, x: Double): Double? {
    return runCatching {
        MathExpressionParser(expression, x).parse()
    }.getOrNull()?.takeIf { it.isFinite() }
}

@Composable
fun MathPlotCard(spec: MathPlotSpec) {
    val colors = LocalErmColors.current
    // Series and legend pick colours by index modulo four, keeping curve and legend dot matched.
    val seriesColors = listOf(
        colors.accent,
        Color(0xFF4EA8DE),
        Color(0xFF7AC74F),
        Color(0xFFB983FF),
    )
    // 420 evenly spaced points from xMin to xMax inclusive: index 0 is xMin and index 419 is xMax,
    // so -10..10 steps about 0.0477. Points that fail to evaluate become NaN so the path breaks
    // there. Recomputed only when spec changes.
    val samples = remember(spec) {
        spec.series.map { series ->
            (0..419).map { index ->
                val x = spec.xMin + (spec.xMax - spec.xMin) * index / 419.0
                val y = evaluateMathExpression(series.expression, x) ?: Double.NaN
                PlotPoint(x, y)
            }
        }
    }
    val yRange = remember(samples) { plotYBounds(samples) }
    val yMin = yRange.first
    val yMax = yRange.second

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.paper, RoundedCornerShape(24.dp))
            .border(1.dp, colors.line, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(colors.accent.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.ShowChart,
                    contentDescription = null,
                    tint = colors.accentForeground,
                    modifier = Modifier.size(21.dp),
                )
            }
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(spec.title, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                Text(
                    "x: ${spec.xMin.formatPlotNumber()} … ${spec.xMax.formatPlotNumber()}",
                    color = colors.inkDim,
                    fontSize = 11.sp,
                )
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(250.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(colors.accent.copy(alpha = 0.10f), colors.bg.copy(alpha = 0.72f)),
                    ),
                    RoundedCornerShape(18.dp),
                ),
        ) {
            // Inner plot rectangle; max(1f) keeps width and height positive on a very small
            // canvas.
            val left = 18.dp.toPx()
            val top = 14.dp.toPx()
            val right = size.width - 12.dp.toPx()
            val bottom = size.height - 16.dp.toPx()
            val width = max(1f, right - left)
            val height = max(1f, bottom - top)
            // plotYBounds always returns a span of at least 1e-6, so yDelta is positive and yToPx
            // never divides by zero.
            val yDelta = yMax - yMin

            // Maps xMin to left and xMax to right; it needs xMax > xMin, which both spec builders
            // here enforce.
            fun xToPx(x: Double): Float =
                left + (((x - spec.xMin) / (spec.xMax - spec.xMin)).toFloat() * width)

            // Screen y grows downward, so yMin maps to bottom and yMax to top.
            fun yToPx(y: Double): Float =
                bottom - (((y - yMin) / (yMax - yMin)).toFloat() * height)

            // Nine lines each way at fractions 0, 1/8 … 1, so the outer two also frame the plot
            // area.
            repeat(9) { tick ->
                val f = tick / 8f
                drawLine(
                    color = colors.line.copy(alpha = 0.55f),
                    start = Offset(left + width * f, top),
                    end = Offset(left + width * f, bottom),
                    strokeWidth = 1.dp.toPx(),
                )
                drawLine(
                    color = colors.line.copy(alpha = 0.55f),
                    start = Offset(left, top + height * f),
                    end = Offset(right, top + height * f),
                    strokeWidth = 1.dp.toPx(),
                )
            }

            // The vertical axis is drawn only when x = 0 lies in the plotted range.
            if (spec.xMin <= 0.0 && spec.xMax >= 0.0) {
                drawLine(
                    color = colors.inkDim.copy(alpha = 0.75f),
                    start = Offset(xToPx(0.0), top),
                    end = Offset(xToPx(0.0), bottom),
                    strokeWidth = 1.5.dp.toPx(),
                )
            }
            // Bounds from plotYBounds always include zero, so the horizontal axis is drawn in
            // every case.
            if (yMin <= 0.0 && yMax >= 0.0) {
                drawLine(
                    color = colors.inkDim.copy(alpha = 0.75f),
                    start = Offset(left, yToPx(0.0)),
                    end = Offset(right, yToPx(0.0)),
                    strokeWidth = 1.5.dp.toPx(),
                )
            }

            // Clipping keeps segments that run past yMin or yMax, which are allowed below, inside
            // the plot rectangle.
            clipRect(left, top, right, bottom, ClipOp.Intersect) {
                samples.forEachIndexed { seriesIndex, points ->
                    val path = Path()
                    var started = false
                    var previousY = Double.NaN
                    points.forEach { point ->
                        // Break the line on points far outside the range and on large jumps such as asymptotes.
                        val valid = point.y.isFinite() && point.y in yMin - yDelta..yMax + yDelta
                        // A jump larger than 72% of the span, as across a tangent asymptote,
                        // starts a new segment instead of drawing a vertical line.
                        val discontinuous = previousY.isFinite() && abs(point.y - previousY) > yDelta * 0.72
                        if (valid && !discontinuous) {
                            val px = xToPx(point.x)
                            val py = yToPx(point.y)
                            if (!started) {
                                path.moveTo(px, py)
                                started = true
                            } else {
                                path.lineTo(px, py)
                            }
                        } else {
                            // Clearing started makes the next accepted point call moveTo, which
                            // leaves a gap.
                            started = false
                        }
                        // previousY is updated even for rejected points; after a NaN the jump test
                        // is false, and the segment restarts anyway because started was cleared.
                        previousY = point.y
                    }
                    drawPath(
                        path = path,
                        color = seriesColors[seriesIndex % seriesColors.size],
                        style = Stroke(width = 2.7.dp.toPx()),
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The legend lists the same series in the same order as the curves, one line of text
            // each.
            spec.series.forEachIndexed { index, series ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(seriesColors[index % seriesColors.size], CircleShape),
                    )
                    Text(
                        "${series.label} = ${series.expression}",
                        color = colors.inkSoft,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Uses the 2nd and 98th percentiles of finite values below 1e8 in size, so spikes near asymptotes
 * do not flatten the curve. No such values gives -1..1.
 */
private fun plotYBounds(series: List<List<PlotPoint>>): Pair<Double, Double> {
    val values = series.flatten()
        .map { it.y }
        .filter { it.isFinite() && it.absoluteValue < 100_000_000.0 }
        .sorted()
    if (values.isEmpty()) return -1.0 to 1.0

    // With 420 values the indices are 8 and 411; coerceIn keeps each index inside the list.
    val low = values[(values.size * 0.02).toInt().coerceIn(values.indices)]
    val high = values[(values.size * 0.98).toInt().coerceIn(values.indices)]
    // Zero is always kept in range, so the x-axis stays visible.
    var min = min(low, 0.0)
    var max = max(high, 0.0)
    // A flat range is widened by 1 on each side: all-zero values become -1..1, then padding gives
    // -1.2..1.2.
    if (max - min < 1e-6) {
        min -= 1.0
        max += 1.0
    }
    // Ten percent padding on each side; all values equal to 3 give 0..3 and then -0.3..3.3.
    val pad = (max - min) * 0.1
    return (min - pad) to (max + pad)
}
