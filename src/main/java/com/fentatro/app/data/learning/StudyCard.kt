/*
 * A saved card linked to its course by courseId, holding SpacedRepetitionState's fields plus its
 * last review time, null before any review.
 */
package com.fentatro.app.data.learning

data class StudyCard(
    val id: String,
    val courseId: String,
    val front: String,
    val back: String,
    val source: StudySourceReference,
    val dueAt: Long,
    val intervalDays: Int,
    val easeFactor: Double,
    val repetitions: Int,
    val lapses: Int,
    val lastReviewedAt: Long?
)
