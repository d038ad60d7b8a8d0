/*
 * Flashcard data holding front and back text with a source label and quote.
 */
package com.fentatro.app.data.features

data class GeneratedStudyCard(
    val id: String,
    val front: String,
    val back: String,
    val sourceLabel: String,
    val sourceQuote: String,
)
