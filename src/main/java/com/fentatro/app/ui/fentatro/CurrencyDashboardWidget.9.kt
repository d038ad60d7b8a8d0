/*
 * Two composables for a currency converter card: one shows the conversion outcome as a status
 * label and a value, the other draws a round swap button. Both read their palette from
 * LocalErmColors, so they need a composition that provides it. The result panel stacks the label
 * and value vertically or places them side by side. The swap button draws a tinted circle inside a
 * fixed touch target and passes taps straight to onClick.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.R
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * isValid sets only the label's text and colour, and result alone sets the value text. An invalid
 * flag with a non-null result still shows the number, while a null result shows a dash in inkSoft.
 */
@Composable
internal fun CurrencyConversionResult(
    isValid: Boolean,
    result: String?,
    stacked: Boolean,
    compact: Boolean
) {
    val colors = LocalErmColors.current
    // Large font scales switch to the stacked layout even when not requested.
    val forceStacked = stacked || LocalDensity.current.fontScale > 1.3f

    if (forceStacked) {
        // In the stacked column each text may wrap to two lines before it is cut off with an
        // ellipsis, so long amounts stay readable at large font scales.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.paper.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                .padding(horizontal = if (compact) 9.dp else 11.dp, vertical = if (compact) 7.dp else 9.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = if (!isValid) "Проверь сумму" else "Результат",
                color = if (isValid) colors.inkSoft else colors.red,
                fontSize = if (compact) 10.sp else 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = result ?: "—",
                color = if (result != null) colors.accentForeground else colors.inkSoft,
                fontSize = if (stacked || compact) 17.sp else 21.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
        }
    } else {
        // Background and padding are the same as in the stacked branch, so the panel keeps its
        // look when the layout flips.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.paper.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                .padding(horizontal = if (compact) 9.dp else 11.dp, vertical = if (compact) 7.dp else 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 0.8 and 1.4 split the row's width. The label gets 0.8/2.2 ≈ 36% and the
            // value ≈ 64%, and each is cut to one line with an ellipsis.
            Text(
                text = if (!isValid) "Проверь сумму" else "Результат",
                color = if (isValid) colors.inkSoft else colors.red,
                fontSize = if (compact) 10.sp else 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(0.8f)
            )
            Text(
                text = result ?: "—",
                color = if (result != null) colors.accentForeground else colors.inkSoft,
                fontSize = if (compact) 17.sp else 21.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1.4f)
            )
        }
    }
}

/**
 * When highlighted is true, the circle's fill and border switch from faint paper and ink tints to
 * accent tints at 0.2 and 0.55 alpha.
 */
@Composable
internal fun CurrencySwapAction(compact: Boolean, highlighted: Boolean, onClick: () -> Unit) {
    val colors = LocalErmColors.current
    val iconSize = if (compact) 36.dp else 40.dp

    // The button stays 48dp in both modes, so the touch area does not shrink when the visible
    // circle drops from 40dp to 36dp in compact mode.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp)
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .size(iconSize)
                .background(
                    if (highlighted) colors.accent.copy(alpha = 0.2f) else colors.paper.copy(alpha = 0.08f),
                    CircleShape
                )
                .border(1.dp, if (highlighted) colors.accent.copy(alpha = 0.55f) else colors.ink.copy(alpha = 0.1f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_currency_arrows_lettered),
                contentDescription = "Поменять валюты местами",
                tint = colors.paper.copy(alpha = if (colors.dark) 0.96f else 0.92f),
                modifier = Modifier.size(if (compact) 23.dp else 27.dp)
            )
        }
    }
}
