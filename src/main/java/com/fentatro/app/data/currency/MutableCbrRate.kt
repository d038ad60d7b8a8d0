/*
 * Collects the fields of one rate entry as they are filled in, then converts them into a
 * CurrencyRate priced in rubles per single unit, or null when the entry cannot yield a valid rate.
 */
package com.fentatro.app.data.currency

import java.math.BigDecimal
import java.math.MathContext

internal data class MutableCbrRate(
    var code: String = "",
    var name: String = "",
    var nominal: Int? = null,
    var value: BigDecimal? = null,
    var unitRate: BigDecimal? = null,
) {
    fun toCurrencyRateOrNull(): CurrencyRate? {
        val upperCode = code.trim().uppercase()
        val exchangeRate = value?.takeIf { it.signum() > 0 }
        val directUnitRate = unitRate?.takeIf { it.signum() > 0 }
        // A positive unitRate is used as is; otherwise value is divided by nominal, so 45.5 with
        // nominal 10 gives 4.55.
        val effectiveUnitRate = directUnitRate
            ?: nominal
                ?.takeIf { it > 0 }
                ?.let { denumerator ->
                    exchangeRate?.divide(BigDecimal.valueOf(denumerator.toLong()), MathContext.DECIMAL64)
                }
            ?: return null

        // Codes that are not exactly three letters after trimming are rejected.
        if (upperCode.length != 3 || effectiveUnitRate.signum() <= 0) return null
        return CurrencyRate(
            code = upperCode,
            name = name.trim().ifBlank { upperCode },
            rublesPerUnit = effectiveUnitRate.stripTrailingZeros(),
        )
    }
}
