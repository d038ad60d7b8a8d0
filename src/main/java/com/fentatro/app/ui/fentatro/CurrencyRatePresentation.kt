/*
 * Holds a currency's code, symbol and rubles-per-unit rate, each as a string.
 */
package com.fentatro.app.ui.fentatro

data class CurrencyRatePresentation(
    val code: String,
    val symbol: String,
    val rublesPerUnit: String,
)
