/*
 * Implements a SAX handler that collects currency rates from a Bank of Russia daily-rates XML
 * document. Each element's trimmed text is copied into a MutableCbrRate that lives between the
 * opening and closing Valute tags. The Date attribute of ValCurs becomes effectiveDate.
 */
package com.fentatro.app.data.currency

import java.time.LocalDate
import java.util.Locale
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

internal class CbrRateHandler : DefaultHandler() {
    /**
     * Keyed by code, so a repeated code overwrites the earlier entry but keeps that entry's
     * original position in the map.
     */
    val rates: LinkedHashMap<String, CurrencyRate> = linkedMapOf()
    /**
     * Stays null when ValCurs has no Date attribute or the date does not parse.
     */
    var effectiveDate: LocalDate? = null
        private set
    private var current: MutableCbrRate? = null
    private var currentElement: String? = null
    private val text = StringBuilder()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        val element = qName ?: localName.orEmpty()
        currentElement = element
        text.setLength(0)
        if (element == "ValCurs") {
            effectiveDate = attributes?.getValue("Date")?.let(::parseCbrDateOrNull)
        } else if (element == "Valute") {
            current = MutableCbrRate()
        }
    }

    /**
     * A parser may deliver one element's text in several chunks, so the chunks are appended rather
     * than replaced.
     */
    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (currentElement != null && length > 0) {
            text.append(ch, start, length)
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        val element = qName ?: localName.orEmpty()
        val value = text.toString().trim()
        current?.apply {
            when (element) {
                "CharCode" -> code = value.uppercase(Locale.ROOT)
                "Name" -> name = value
                "Nominal" -> nominal = value.toIntOrNull()
                "Value" -> this.value = parseCbrDecimalOrNull(value)
                "VunitRate" -> unitRate = parseCbrDecimalOrNull(value)
            }
        }
        if (element == "Valute") {
            // A Valute is dropped if toCurrencyRateOrNull returns null or its code is not in
            // SUPPORTED_CURRENCY_CODES.
            current?.toCurrencyRateOrNull()?.let { rate ->
                if (rate.code in SUPPORTED_CURRENCY_CODES) rates[rate.code] = rate
            }
            current = null
        }
        currentElement = null
        text.setLength(0)
    }
}
