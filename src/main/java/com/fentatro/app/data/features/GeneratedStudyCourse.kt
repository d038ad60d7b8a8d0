/*
 * Groups a titled, summarized course with its flashcards and multiple-choice questions.
 */
package com.fentatro.app.data.features

data class GeneratedStudyCourse(
    val schema: String,
    val title: String,
    val summary: String,
    val cards: List<GeneratedStudyCard>,
    val questions: List<GeneratedStudyQuestion>,
)
