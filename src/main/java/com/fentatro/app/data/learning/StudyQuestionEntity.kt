package com.fentatro.app.data.learning

/**
 * Defaults describe an unanswered question: zero attempts and correct answers, with no last
 * selection or time.
 */
data class StudyQuestionEntity(
    val id: String,
    val courseId: String,
    val prompt: String,
    val optionsJson: String,
    val correctOptionIndex: Int,
    val explanation: String = "",
    val sourcePage: Int? = null,
    val sourceLabel: String = "",
    val sourceQuote: String = "",
    val attempts: Int = 0,
    val correctAnswers: Int = 0,
    val lastSelectedIndex: Int? = null,
    val lastAnsweredAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long
)
