/*
 * Renders one currency rate tile in Compose from a CurrencyRatePresentation and theme colors. A
 * featured tile that is not multiLine gets a horizontal row; every other combination of flags gets
 * a stacked column. The compact flag shrinks padding, spacing and font sizes in both layouts. The
 * multiLine flag changes the column layout only by letting the rate wrap onto two lines.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.ErmColors

// Lays out one currency rate tile, either as a single row or as a stacked column.
@Composable
internal fun CurrencyRateTileContent(
    featured: Boolean,
    multiLine: Boolean,
    compact: Boolean,
    presentation: CurrencyRatePresentation,
    colors: ErmColors,
) {
    // Only featured=true with multiLine=false reaches the row, so featured=true with
    // multiLine=true falls through to the column, as does every non-featured tile.
    if (featured && !multiLine) {
        Row(
            modifier = Modifier.padding(horizontal = if (compact) 9.dp else 11.dp, vertical = if (compact) 7.dp else 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        ) {
            CurrencySymbolBadge(presentation.symbol, compact = compact)
            // weight(1f) gives this column the row's leftover width, which keeps the rate text
            // pushed to the row's trailing end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    presentation.code,
                    color = colors.ink,
                    fontSize = if (compact) 11.sp else 12.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
                Text(
                    "за 1 ${presentation.code}",
                    color = colors.inkSoft,
                    fontSize = if (compact) 8.sp else 9.sp,
                    maxLines = 1,
                )
            }
            // The rate is shown with a ruble sign after it and is cut with an ellipsis on its
            // single line when the row is too narrow.
            Text(
                "${presentation.rublesPerUnit} ₽",
                color = colors.ink,
                fontSize = if (compact) 14.sp else 16.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    } else {
        // Top to bottom, the stacked order is badge and code, then the rate, then the per-unit
        // caption.
        Column(
            modifier = Modifier.padding(horizontal = if (compact) 9.dp else 11.dp, vertical = if (compact) 8.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                CurrencySymbolBadge(presentation.symbol, compact = compact)
                Text(
                    presentation.code,
                    color = colors.inkSoft,
                    fontSize = if (compact) 10.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            // When multiLine is true the rate may wrap to two lines before ellipsizing, and
            // lineHeight (18 or 20 sp) keeps those lines close together.
            Text(
                "${presentation.rublesPerUnit} ₽",
                color = colors.ink,
                fontSize = if (compact) 15.sp else 17.sp,
                fontWeight = FontWeight.Black,
                lineHeight = if (compact) 18.sp else 20.sp,
                maxLines = if (multiLine) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The per-unit caption is capped at one line in this layout, as in the row layout.
            Text(
                "за 1 ${presentation.code}",
                color = colors.inkSoft,
                fontSize = if (compact) 8.sp else 9.sp,
                maxLines = 1,
            )
        }
    }
}
