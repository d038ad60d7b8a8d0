/*
 * Counts of study progress, with a derived completion fraction.
 */
package com.fentatro.app.data.learning

data class StudyProgress(
    val learnedCards: Int,
    val totalCards: Int,
    val dueCards: Int,
    val answeredQuestions: Int,
    val totalQuestions: Int,
    val correctAnswers: Int,
    val quizAttempts: Int,
) {
    /**
     * Example: 3 learned cards plus 1 answered question out of 4 + 4 gives 0.5; zero totals give
     * 0.
     */
    val completionFraction: Float
        get() = (totalCards + totalQuestions).takeIf { it != 0 }?.let {
            ((learnedCards + answeredQuestions).toFloat() / it.toFloat()).coerceIn(0f, 1f)
        } ?: 0f
}
