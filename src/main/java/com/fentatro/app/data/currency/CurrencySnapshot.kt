/*
 * Immutable rates keyed by currency code, with effective date, fetch time and staleness flag.
 */
package com.fentatro.app.data.currency

import java.time.Instant
import java.time.LocalDate

data class CurrencySnapshot(
    val rates: Map<String, CurrencyRate>,
    val effectiveDate: LocalDate?,
    val fetchedAt: Instant,
    val isStale: Boolean = false,
) {
    /**
     * Trims and upper-cases the code, so only upper-case keys are found.
     */
    fun rate(code: String): CurrencyRate? = rates[code.trim().uppercase()]
}
