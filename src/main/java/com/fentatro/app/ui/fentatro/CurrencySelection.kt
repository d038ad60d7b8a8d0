/*
 * Pairs a source and a target currency code, compared by both codes.
 */
package com.fentatro.app.ui.fentatro

data class CurrencySelection(
    val fromCode: String,
    val toCode: String,
)
