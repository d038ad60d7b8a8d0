/*
 * Draws the currency widget's header in one of three layouts, chosen by the first true case of the
 * `when`. Large font scale wins over `peek`. The large-scale and peek layouts stack a
 * title-and-refresh row above a full-width status line. The default layout puts an icon, a
 * title-and-status column and the refresh action in one row. Only the first layout allows a
 * two-line title.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// Header of the currency widget: title, status line and refresh action, laid out in one of
// three arrangements depending on the font scale and the peek flag.
@Composable
internal fun CurrencyWidgetHeader(
    shouldHide: Boolean,
    peek: Boolean,
    compact: Boolean,
    statusColor: Color,
    status: String,
    onOpen: () -> Unit
) {
    val colors = LocalErmColors.current
    // A scale of 1.5 picks the stacked layout even when `peek` is true, because the `when` checks
    // this case first, and a scale of exactly 1.3 does not.
    val largeFontScale = LocalDensity.current.fontScale > 1.3f
    when {
        largeFontScale -> {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `weight(1f)` gives the title whatever width the refresh action leaves. Two
                    // lines are allowed because large text wraps sooner, and `peek` shortens the
                    // title.
                    Text(
                        text = if (peek) "Курсы" else "Курсы валют",
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        fontSize = if (compact) 16.sp else 18.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = if (compact) 19.sp else 22.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    CurrencyRefreshAction(shouldHide, compact, peek, onOpen)
                }
                // Full width below the row gives the status room that it would lack beside an
                // enlarged title.
                CurrencyStatusLine(statusColor, status, compact, modifier = Modifier.fillMaxWidth())

            }
        }

        // Only reached when the font scale is at most 1.3.
        peek -> {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sizes are fixed to the compact values, so the `compact` argument has no
                    // effect in this layout.
                    Text(
                        text = "Валюты",
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = 19.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The compact and peek slots are forced to true, unlike the first branch,
                    // which forwards the caller's flags.
                    CurrencyRefreshAction(shouldHide, true, true, onOpen)
                }
                CurrencyStatusLine(statusColor, status, true, modifier = Modifier.fillMaxWidth())

            }
        }

        else -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 11.dp)
            ) {
                CurrencyHeaderIcon(compact)
                // The weighted column takes the width left between the icon and the refresh
                // action.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = "Курсы валют",
                        color = colors.ink,
                        fontSize = if (compact) 16.sp else 18.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = if (compact) 19.sp else 22.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    CurrencyStatusLine(statusColor, status, compact)
                }
                // `false` fills the peek slot because this branch runs only when `peek` is false.
                CurrencyRefreshAction(shouldHide, compact, false, onOpen)
            }
        }
    }

}
