/*
 * Bundles the rate codes, a column count and the denseConverter flag as one value.
 */
package com.fentatro.app.ui.fentatro

data class CurrencyWidgetLayout(
    val rateCodes: List<String>,
    val rateColumns: Int,
    val denseConverter: Boolean,
)
