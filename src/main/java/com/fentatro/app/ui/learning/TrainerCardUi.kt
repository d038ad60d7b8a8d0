/*
 * Display data for one study card: both sides, where it came from, and whether it is due.
 */
package com.fentatro.app.ui.learning

data class TrainerCardUi(
    val id: String,
    val front: String,
    val back: String,
    val sourceLabel: String,
    val sourceQuote: String,
    val due: Boolean,
)
