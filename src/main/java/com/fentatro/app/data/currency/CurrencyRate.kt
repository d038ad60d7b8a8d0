/*
 * Holds one currency's code, display name and rubles per single unit.
 */
package com.fentatro.app.data.currency

import java.math.BigDecimal

data class CurrencyRate(
    val code: String,
    val name: String,
    val rublesPerUnit: BigDecimal,
)
