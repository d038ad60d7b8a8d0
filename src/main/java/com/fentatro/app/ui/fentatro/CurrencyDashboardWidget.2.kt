/*
 * Renders a card that shows exchange rates from a CurrencySnapshot and a converter between two of
 * its currencies, keeping the amount and both chosen codes in saveable state so they survive
 * recreation. The snapshot decides which codes are offered, the saved codes are resolved against
 * that list, and size plus compact pick a layout whose flags set padding, spacing and rate
 * columns. Loading, error and stale flags combine into one header status and choose between a
 * loading view, an error view and the full content. Refresh is passed on as a callback to the
 * header and the error view, not called here.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.currency.CurrencySnapshot
import com.fentatro.app.data.currency.SUPPORTED_CURRENCY_CODES
import com.fentatro.app.data.currency.parseCurrencyAmount
import com.fentatro.app.data.prefs.AgentWidgetSize
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun CurrencyDashboardWidget(
    snapshot: CurrencySnapshot?,
    isLoading: Boolean,
    error: String?,
    size: AgentWidgetSize,
    compact: Boolean,
    onRefresh: () -> Unit
) {
    val colors = LocalErmColors.current
    // Saved text, not a number, so partial or invalid input survives; validity is checked
    // separately through parsedAmount.
    var amountText by rememberSaveable { mutableStateOf("100") }
    var fromCode by rememberSaveable { mutableStateOf("USD") }
    var toCode by rememberSaveable { mutableStateOf("RUB") }
    // Only codes the snapshot has a rate for are offered; with a null snapshot or no matches the
    // list falls back to just RUB, so it is never empty.
    val codes = remember(snapshot) {
        SUPPORTED_CURRENCY_CODES.filter { code -> snapshot?.rate(code) != null }.ifEmpty { listOf("RUB") }
    }
    // The saved codes are raw user choices; everything below reads the resolved pair instead,
    // which is recomputed whenever the available codes change.
    val resolved = remember(codes, fromCode, toCode) {
        resolveCurrencySelection(codes, fromCode, toCode)
    }
    val widgetLayout = remember(size, compact) { currencyWidgetLayout(size, compact) }
    val displayRates = remember(snapshot, widgetLayout) {
        currencyRatePresentations(snapshot, widgetLayout.rateCodes)
    }
    val parsedAmount = remember(amountText) {
        parseCurrencyAmount(amountText)
    }
    // Keyed on the raw text and the resolved pair, so the label refreshes on each accepted
    // keystroke and whenever the selection is re-resolved.
    val result = remember(amountText, resolved, snapshot) {
        currencyConversionLabel(amountText, resolved.fromCode, resolved.toCode, snapshot)
    }
    // Large system font scales switch the rates to a single column.
    val denseByFont = LocalDensity.current.fontScale > 1.3f
    // Compact mode and a dense converter layout both count as approximate size, which narrows
    // padding, hides the rate caption row and puts the header in peek mode.
    val isApproximateSize = compact || widgetLayout.denseConverter
    val cardShape = RoundedCornerShape(26.dp)
    // A diagonal card colour tinted 7% toward the accent in the middle, rebuilt only when either
    // theme colour changes.
    val background = remember(colors.card, colors.accent) {
        Brush.linearGradient(
            listOf(
                colors.card,
                lerp(colors.card, colors.accent, 0.07f),
                colors.card
            )
        )
    }
    // Order matters: a stale snapshot is yellow even with an error present, and red only shows
    // when there is no snapshot at all, so an error during a refresh keeps the snapshot colour.
    val statusColor = when {
        snapshot?.isStale == true -> colors.yellow
        snapshot != null -> colors.green
        !error.isNullOrBlank() -> colors.red
        isLoading -> colors.accentForeground
        else -> colors.inkMute
    }
    // Any snapshot wins over the loading flag, so a refresh over existing data keeps the snapshot
    // label.
    val statusText = when {
        snapshot != null -> currencyHeaderStatusLabel(snapshot, compact)
        isLoading -> "Получаю официальный курс"
        error.isNullOrBlank().not() -> "Не удалось обновить"
        else -> "Курс ещё не загружен"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(background)
            .border(1.dp, lerp(colors.line, colors.accent, 0.28f), cardShape)
            .padding(
                horizontal = if (isApproximateSize) 13.dp else 16.dp,
                vertical = if (widgetLayout.denseConverter) 11.dp else 15.dp
            ),
        verticalArrangement = Arrangement.spacedBy(if (widgetLayout.denseConverter) 9.dp else 13.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CurrencyWidgetHeader(
            shouldHide = isLoading,
            compact = compact,
            peek = isApproximateSize,
            statusColor = statusColor,
            status = statusText,
            onOpen = onRefresh
        )
        // With a snapshot, full content stays visible even while loading; the loading view only
        // replaces it when there is nothing to show yet.
        when {
            isLoading && snapshot == null -> CurrencyLoadingState()
            // When the error is null this falls back to a fixed message, so the error view always
            // gets text.
            snapshot == null -> CurrencyErrorState(error ?: "Курсы пока недоступны", onRefresh)
            else -> {
                // The caption row appears only at full size, normal font scale and with at least
                // one rate to label.
                if (!isApproximateSize && !denseByFont && displayRates.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Курс к рублю",
                            color = colors.inkSoft,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text("за 1 единицу", color = colors.inkSoft, fontSize = 10.sp)
                    }
                }
                CurrencyRateStrip(
                    rates = displayRates,
                    compact = compact,
                    singleColumn = denseByFont,
                    requestedColumns = widgetLayout.rateColumns
                )
                // snapshot is smart-cast to non-null in this branch because it is an unchanging
                // parameter.
                CurrencyConverter(
                    amountText = amountText,
                    amountValid = parsedAmount != null,
                    onAmountChange = {
                        if (it.length <= 24 && it.all(::isCurrencyInputCharacter)) amountText = it
                    },
                    from = resolved.fromCode,
                    to = resolved.toCode,
                    codes = codes,
                    result = result,
                    compact = compact,
                    dense = widgetLayout.denseConverter,
                    onFromChange = { fromCode = it },
                    onToChange = { toCode = it },
                    onSwap = {
                        fromCode = resolved.toCode
                        toCode = resolved.fromCode
                    }
                )
                // Shown for a stale snapshot or a failed refresh; the error passed may be null
                // when only staleness triggers it.
                if (snapshot.isStale || !error.isNullOrBlank()) {
                    CurrencyStaleNotice(error)
                }
                // Merging descendants under the source label, with the icon undescribed, makes
                // accessibility services read the row as that single label.
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        contentDescription = currencySourceLabel(snapshot)
                    },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Outlined.AccountBalance,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = colors.inkMute
                    )
                    Text(
                        text = currencySourceLabel(snapshot),
                        modifier = Modifier.weight(1f),
                        color = colors.inkSoft,
                        fontSize = 10.sp,
                        maxLines = if (!compact && !denseByFont) 1 else 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 14.sp
                    )
                }
            }
        }
    }
}
