/*
 * Turns a raw Bank of Russia XML response into a CurrencySnapshot, and parses and converts
 * user-entered amounts between the supported currencies. Parsing runs in a fixed order: size
 * checks, charset detection in decodeCbrXml, a text scan that rejects DOCTYPE or ENTITY
 * declarations, then a SAX pass whose handler collects rates and an effective date. The resulting
 * snapshot always holds RUB at one ruble per unit, followed by whichever other supported codes the
 * response supplied. parseCurrencyAmount and convertCurrencyAmount share MAX_CURRENCY_AMOUNT, so
 * any amount the former accepts is within the latter's range.
 */
package com.fentatro.app.data.currency

import java.io.StringReader
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Decimal places kept in conversion results before trailing zeros are stripped.
 */
private const val CURRENCY_RESULT_SCALE = 8

/**
 * This order fixes the order of rates in every parsed snapshot, after RUB.
 */
val SUPPORTED_CURRENCY_CODES: List<String> = listOf(
    "RUB",
    "USD",
    "EUR",
    "CNY",
    "GBP",
    "TRY",
    "KZT",
)

private val XML_ENCODING_REGEX = Regex("""encoding\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
private val FORBIDDEN_XML_DECLARATION = Regex("""<!\s*(?:DOCTYPE|ENTITY)\b""", RegexOption.IGNORE_CASE)
/**
 * After normalisation, accepts an optional plus, one to twelve integer digits and up to six
 * decimals, the same shape as MAX_CURRENCY_AMOUNT.
 */
private val CURRENCY_AMOUNT_REGEX = Regex("""^\+?\d{1,12}(?:\.\d{0,6})?$""")
private val MAX_CURRENCY_AMOUNT = BigDecimal("999999999999.999999")
private val CURRENCY_MATH_CONTEXT = MathContext(24, RoundingMode.HALF_UP)

internal fun parseCbrCurrencyXml(
    bytes: ByteArray,
    fetchedAt: Instant,
): CurrencySnapshot {
    require(bytes.isNotEmpty()) { "Пустой ответ Банка России" }
    // Inputs larger than one mebibyte are rejected before any decoding.
    require(bytes.size <= 1024 * 1024) { "Ответ Банка России слишком большой" }

    val xml = decodeCbrXml(bytes)
    // Any DOCTYPE or ENTITY declaration fails here, whichever parser features below the platform
    // actually supports.
    require(!FORBIDDEN_XML_DECLARATION.containsMatchIn(xml)) { "Небезопасная XML-декларация в ответе Банка России" }

    val handler = CbrRateHandler()
    val factory = SAXParserFactory.newInstance().apply {
        isNamespaceAware = false
        isValidating = false
        // Each feature is set inside runCatching, so a parser that does not recognise one keeps
        // its default instead of failing.
        runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
    }
    val parser = factory.newSAXParser()
    parser.xmlReader.apply {
        // Any external entity the parser still requests resolves to empty text instead of being
        // fetched.
        entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
        contentHandler = handler
        errorHandler = handler
        parse(InputSource(StringReader(xml)))
    }

    val rates = linkedMapOf<String, CurrencyRate>()
    rates["RUB"] = CurrencyRate(
        code = "RUB",
        name = "Российский рубль",
        rublesPerUnit = BigDecimal.ONE,
    )
    // Codes missing from the response are skipped, and codes outside the supported list are never
    // copied.
    SUPPORTED_CURRENCY_CODES
        .asSequence()
        .filterNot { it == "RUB" }
        .mapNotNull { handler.rates[it] }
        .forEach { rate -> rates[rate.code] = rate }
    // A size of one means only the built-in RUB entry exists, so no usable rate came back.
    require(rates.size > 1) { "Банк России не вернул поддерживаемые курсы" }

    return CurrencySnapshot(
        rates = rates,
        effectiveDate = handler.effectiveDate,
        fetchedAt = fetchedAt,
        isStale = false,
    )
}

fun parseCurrencyAmount(raw: String): BigDecimal? {
    val normalized = raw
        .trim()
        .replace(" ", "")
        .replace("\u00A0", "")
        .replace("\u202F", "")
        .let { value ->
            when {
                value.isEmpty() || value.startsWith('-') -> return null
                // With both separators present, the later one is the decimal point: 1.234,5 and
                // 1,234.5 both become 1234.5.
                value.lastIndexOf(',') >= 0 && value.lastIndexOf('.') >= 0 -> {
                    if (value.lastIndexOf(',') > value.lastIndexOf('.')) {
                        value.replace(".", "").replace(',', '.')
                    } else {
                        value.replace(",", "")
                    }
                }
                // A lone comma is a decimal comma, so 12,5 becomes 12.5 and 1,234 reads as 1.234.
                value.lastIndexOf(',') >= 0 -> value.replace(',', '.')
                else -> value
            }
        }
    if (!CURRENCY_AMOUNT_REGEX.matches(normalized)) return null
    return normalized.toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 && it <= MAX_CURRENCY_AMOUNT }
}

fun convertCurrencyAmount(
    amount: BigDecimal,
    fromCode: String,
    toCode: String,
    snapshot: CurrencySnapshot,
): BigDecimal? {
    if (amount.signum() < 0 || amount > MAX_CURRENCY_AMOUNT) return null
    // An unknown code or a zero or negative rate gives null.
    val fromRate = snapshot.rate(fromCode)?.rublesPerUnit?.takeIf { it.signum() > 0 } ?: return null
    val toRate = snapshot.rate(toCode)?.rublesPerUnit?.takeIf { it.signum() > 0 } ?: return null
    // This check comes after the rate lookups, so two identical but unknown codes still return
    // null.
    if (fromCode.equals(toCode, ignoreCase = true)) return amount.stripTrailingZeros()
    // Converts through rubles: 100 USD at 90 to EUR at 100 gives 100×90/100 = 90.00000000, which
    // is stripped to 90.
    return amount
        .multiply(fromRate, CURRENCY_MATH_CONTEXT)
        .divide(toRate, CURRENCY_RESULT_SCALE, RoundingMode.HALF_UP)
        .stripTrailingZeros()
}

/**
 * Reads the bank's comma-decimal numbers, so 90,1234 becomes 90.1234; text that cannot be parsed
 * gives null.
 */
internal fun parseCbrDecimalOrNull(value: String): BigDecimal? =
    value.trim()
        .replace(" ", "")
        .replace("\u00A0", "")
        .replace(',', '.')
        .toBigDecimalOrNull()

internal fun parseCbrDateOrNull(value: String): LocalDate? =
    try {
        // STRICT with uuuu rejects impossible days instead of clamping them to the month's end.
        LocalDate.parse(
            value.trim(),
            DateTimeFormatter
                .ofPattern("dd.MM.uuuu")
                .withResolverStyle(ResolverStyle.STRICT),
        )
    } catch (_: DateTimeParseException) {
        null
    }

private fun decodeCbrXml(bytes: ByteArray): String {
    // UTF-8 byte order mark
    if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
        return String(bytes, 3, bytes.size - 3, StandardCharsets.UTF_8)
    }
    // Only the first 160 bytes, read as ASCII, are searched for the declaration's encoding
    // attribute.
    val headerSize = minOf(bytes.size, 160)
    val header = String(bytes, 0, headerSize, StandardCharsets.US_ASCII)
    val encodingName = XML_ENCODING_REGEX.find(header)?.groupValues?.getOrNull(1)?.lowercase()
    // A missing or unrecognised encoding falls back to windows-1251.
    val charset = when (encodingName) {
        "windows-1251", "windows1251", "cp1251" -> Charset.forName("windows-1251")
        "utf-8", "utf8" -> StandardCharsets.UTF_8
        else -> Charset.forName("windows-1251")
    }
    return String(bytes, charset)
}
