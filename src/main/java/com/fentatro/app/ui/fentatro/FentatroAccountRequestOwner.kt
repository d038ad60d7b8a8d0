/*
 * Tags a request with a generation number and an optional account key; data-class equality
 * compares both fields.
 */
package com.fentatro.app.ui.fentatro

data class FentatroAccountRequestOwner(
    val generation: Long,
    val accountKey: String?
)
