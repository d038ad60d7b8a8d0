/*
 * Holds one multiple-choice question of a course, together with its answer key, its source and the
 * learner's running answer tally.
 */
package com.fentatro.app.data.learning

data class StudyQuestion(
    val id: String,
    val courseId: String,
    val prompt: String,
    val options: List<String>,
    val correctOptionIndex: Int,
    val explanation: String,
    val source: StudySourceReference,
    val attempts: Int,
    val correctAnswers: Int,
    val lastSelectedIndex: Int?,
    val lastAnsweredAt: Long?,
)
