/*
 * Outcome of one answer to a question, with its attempt and correct-answer counts.
 */
package com.fentatro.app.data.learning

data class StudyQuestionAnswer(
    val questionId: String,
    val selectedIndex: Int,
    val isCorrect: Boolean,
    val attempts: Int,
    val correctAnswers: Int,
)
