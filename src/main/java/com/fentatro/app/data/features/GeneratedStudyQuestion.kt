/*
 * Multiple-choice question whose correctIndex picks the answer from options, with an explanation
 * and a source label and quote.
 */
package com.fentatro.app.data.features

data class GeneratedStudyQuestion(
    val id: String,
    val question: String,
    val options: List<String>,
    val correctIndex: Int,
    val explanation: String,
    val sourceLabel: String,
    val sourceQuote: String,
)
