/*
 * Display model for a multiple-choice question, where correctIndex points into options, with an
 * explanation and a source quote.
 */
package com.fentatro.app.ui.learning

data class TrainerQuestionUi(
    val id: String,
    val question: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String,
    val sourceLabel: String,
    val sourceQuote: String,
)
