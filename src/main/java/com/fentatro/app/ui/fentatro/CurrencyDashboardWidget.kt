/*
 * Builds the text and layout choices for a currency widget that shows Russian-ruble exchange rates
 * and a converter. Layout picks which rate codes to show and how many columns, and
 * currencyRateColumnCount trims those columns to the measured width. Rate tiles, the source and
 * status labels and the conversion result are all derived from a CurrencySnapshot. All numbers
 * pass through formatCurrencyDecimal and dates through the two Russian-locale formatters, so tiles
 * and labels share one number and date style.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.currency.CurrencySnapshot
import com.fentatro.app.data.currency.convertCurrencyAmount
import com.fentatro.app.data.currency.parseCurrencyAmount
import com.fentatro.app.data.prefs.AgentWidgetSize
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val MAX_CURRENCY_INPUT_LENGTH = 24

/**
 * Russian locale shared by the number symbols and both date formatters, so month names come out in
 * Russian.
 */
internal val CURRENCY_LOCALE = Locale("ru", "RU")

/**
 * When narrow, only USD and EUR in one column are shown whatever the size, and only COMPACT keeps
 * the dense converter; otherwise COMPACT shows two codes, REGULAR three, and every other size six.
 */
fun currencyWidgetLayout(size: AgentWidgetSize, narrow: Boolean): CurrencyWidgetLayout =
    if (narrow) {
        CurrencyWidgetLayout(
            rateCodes = listOf("USD", "EUR"),
            rateColumns = 1,
            denseConverter = size == AgentWidgetSize.COMPACT,
        )
    } else {
        when (size) {
            AgentWidgetSize.COMPACT -> CurrencyWidgetLayout(
                rateCodes = listOf("USD", "EUR"),
                rateColumns = 2,
                denseConverter = true,
            )
            AgentWidgetSize.REGULAR -> CurrencyWidgetLayout(
                rateCodes = listOf("USD", "EUR", "CNY"),
                rateColumns = 3,
                denseConverter = false,
            )
            else -> CurrencyWidgetLayout(
                rateCodes = listOf("USD", "EUR", "CNY", "GBP", "TRY", "KZT"),
                rateColumns = 3,
                denseConverter = false,
            )
        }
    }

/**
 * Limits the requested column count to as many rate tiles of at least the minimum tile
 * width as fit into the available width; never returns fewer than one column.
 */
fun currencyRateColumnCount(requestedColumns: Int, availableWidthDp: Float, gapDp: Float): Int {
    val requested = requestedColumns.coerceAtLeast(1)
    // A non-finite or non-positive width falls back to a single column.
    if (!availableWidthDp.isFinite() || availableWidthDp <= 0f) return 1
    // A negative or non-finite gap counts as no gap.
    val gap = gapDp.takeIf { it.isFinite() && it >= 0f } ?: 0f
    val tileMinimum = MIN_CURRENCY_RATE_TILE_WIDTH_DP + gap
    // One extra gap is added because n tiles need only n-1 gaps; for example 380 dp with an 8 dp
    // gap gives (380+8)/128 = 3.03, so 3 columns.
    val fitting = ((availableWidthDp + gap) / tileMinimum).toInt().coerceAtLeast(1)
    return minOf(requested, fitting)
}

private const val MIN_CURRENCY_RATE_TILE_WIDTH_DP = 120f

fun resolveCurrencySelection(
    availableCodes: List<String>,
    savedFromCode: String,
    savedToCode: String,
): CurrencySelection {
    // Codes are trimmed, upper-cased, de-blanked and de-duplicated before the saved codes are
    // matched against them.
    val codes = availableCodes.map { it.trim().uppercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
        .distinct()
    // With no usable codes the saved values are returned as given, without normalizing.
    if (codes.isEmpty()) return CurrencySelection(savedFromCode, savedToCode)
    // An unknown saved source falls back to the first code other than RUB, or the first code if
    // RUB is the only one.
    val from = savedFromCode.trim().uppercase(Locale.ROOT).takeIf { it in codes }
        ?: codes.firstOrNull { it != "RUB" }
        ?: codes.first()
    // An unknown saved target falls back to the first code differing from the source; with a
    // single code both sides end up equal.
    val to = savedToCode.trim().uppercase(Locale.ROOT).takeIf { it in codes }
        ?: codes.firstOrNull { it != from }
        ?: from
    return CurrencySelection(from, to)
}

fun currencyRatePresentations(
    snapshot: CurrencySnapshot?,
    codes: List<String> = listOf("USD", "EUR", "CNY"),
): List<CurrencyRatePresentation> =
    codes.mapNotNull { code ->
        val rate = snapshot?.rate(code) ?: return@mapNotNull null
        // Codes the snapshot has no rate for are skipped, so the list can be shorter than codes or
        // empty when snapshot is null.
        CurrencyRatePresentation(
            code = rate.code,
            symbol = currencySymbol(rate.code),
            rublesPerUnit = formatCurrencyDecimal(rate.rublesPerUnit, maximumFractionDigits = 4),
        )
    }

fun currencySourceLabel(snapshot: CurrencySnapshot): String {
    // The bank's effective date is preferred; without it the fetch instant is shown as a local
    // date in the device's time zone.
    val date = snapshot.effectiveDate?.format(CURRENCY_DATE_FORMATTER)
        ?: snapshot.fetchedAt.atZone(ZoneId.systemDefault()).toLocalDate().format(CURRENCY_DATE_FORMATTER)
    return "Банк России · курс на $date"
}

/** Short header label telling whether the shown rate is current or saved, with its date. */
fun currencyHeaderStatusLabel(snapshot: CurrencySnapshot, compact: Boolean = false): String {
    val date = snapshot.effectiveDate?.format(CURRENCY_SHORT_DATE_FORMATTER)
        ?: snapshot.fetchedAt.atZone(ZoneId.systemDefault()).toLocalDate().format(CURRENCY_SHORT_DATE_FORMATTER)
    // Staleness is checked inside the compact branch first, so a compact stale snapshot still
    // reads as saved rather than current.
    return when {
        compact && snapshot.isStale -> "Сохранён · $date"
        compact -> "ЦБ РФ · $date"
        snapshot.isStale -> "Сохранённый курс · $date"
        else -> "ЦБ РФ · актуально на $date"
    }
}

fun currencyConversionLabel(
    input: String,
    fromCode: String,
    toCode: String,
    snapshot: CurrencySnapshot?,
): String? {
    // Unparseable input, a missing snapshot or a failed conversion each give null rather than a
    // label.
    val amount = parseCurrencyAmount(input) ?: return null
    val resolved = snapshot ?: return null
    val converted = convertCurrencyAmount(amount, fromCode, toCode, resolved) ?: return null
    return "${formatCurrencyDecimal(converted, 4)} ${currencySymbol(toCode)}"
}

fun currencySymbol(code: String): String =
    when (code.uppercase(Locale.ROOT)) {
        "CNY" -> "¥"
        "EUR" -> "€"
        "GBP" -> "£"
        "KZT" -> "₸"
        "RUB" -> "₽"
        "TRY" -> "₺"
        "USD" -> "$"
        else -> code.uppercase(Locale.ROOT)
    }

fun formatCurrencyDecimal(value: BigDecimal, maximumFractionDigits: Int): String {
    // Any zero, whatever its scale, is swapped for plain ZERO before formatting.
    val normalized = if (value.signum() == 0) BigDecimal.ZERO else value
    val symbols = DecimalFormatSymbols(CURRENCY_LOCALE).apply {
        // Groups are split with a narrow no-break space and the decimal mark is a comma, e.g.
        // 1234567.891 with two digits becomes "1 234 567,89".
        groupingSeparator = '\u202F'
        decimalSeparator = ','
    }
    return DecimalFormat("#,##0.######", symbols).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 0
        // Clamped to 0..6 to match the six optional digits in the pattern; with 4 and HALF_UP,
        // 92.56785 formats as "92,5679".
        this.maximumFractionDigits = maximumFractionDigits.coerceIn(0, 6)
        isGroupingUsed = true
    }.format(normalized)
}

internal val CURRENCY_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM uuuu", CURRENCY_LOCALE)

/**
 * Same as the full formatter but without the year, for the shorter header label.
 */
internal val CURRENCY_SHORT_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM", CURRENCY_LOCALE)
