/*
 * Lays out a list of currency rates as tiles, either stacked in one column or packed into rows of
 * equal-width tiles, and draws each tile as a rounded surface. CurrencyRateStrip picks the layout
 * and, for rows, takes the column count from currencyRateColumnCount using the measured width and
 * gap. It then hands each rate to CurrencyRateTile, which reads theme colors and font scale and
 * delegates the inner content to CurrencyRateTileContent.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun CurrencyRateStrip(
    rates: List<CurrencyRatePresentation>,
    singleColumn: Boolean,
    requestedColumns: Int,
    compact: Boolean,
) {
    // An empty list emits nothing at all, so no empty Column or spacing is left behind.
    if (rates.isEmpty()) return
    if (singleColumn) {
        Column(verticalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 7.dp)) {
            rates.forEach { rate ->
                CurrencyRateTile(
                    rate = rate,
                    modifier = Modifier.fillMaxWidth(),
                    compact = compact,
                    extendedLayout = false,
                )
            }
        }
    } else {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val gap = if (compact) 6.dp else 8.dp
            // The width and gap go in as raw dp floats, so the column count follows the actual
            // space offered rather than only the requested count.
            val columns = currencyRateColumnCount(requestedColumns, maxWidth.value, gap.value)
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // Rates are cut into rows of at most columns items; for example, 5 rates in 2
                // columns give rows of 2, 2 and 1, and the last row gets one trailing Spacer.
                rates.chunked(columns).forEach { row ->
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { rate ->
                            CurrencyRateTile(
                                rate = rate,
                                modifier = Modifier.weight(1f),
                                compact = compact,
                                extendedLayout = false,
                            )
                        }
                        // Pad a short last row so its tiles keep the same width as the others.
                        repeat(columns - row.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * extendedLayout picks the single-row tile layout. compact shrinks sizes and, at large font scales,
 * lets the rate wrap.
 */
@Composable
internal fun CurrencyRateTile(
    rate: CurrencyRatePresentation,
    modifier: Modifier,
    compact: Boolean,
    extendedLayout: Boolean,
) {
    val colors = LocalErmColors.current
    // The rate may wrap only when the font scale is strictly above 1.3; a scale of exactly 1.3
    // still keeps one line.
    val largeFont = LocalDensity.current.fontScale > 1.3f
    Surface(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = "1 ${rate.code} — ${rate.rublesPerUnit} рубля"
        },
        shape = RoundedCornerShape(18.dp),
        color = lerp(colors.surface2, colors.card, 0.22f),
    ) {
        CurrencyRateTileContent(
            featured = extendedLayout,
            multiLine = compact && largeFont,
            compact = compact,
            presentation = rate,
            colors = colors,
        )
    }
}
