package com.fentatro.app.data.learning

/**
 * A new card starts with zero interval, repetitions and lapses, and ease 2.5.
 */
data class StudyCardEntity(
    val id: String,
    val courseId: String,
    val front: String,
    val back: String,
    val sourcePage: Int? = null,
    val sourceLabel: String = "",
    val sourceQuote: String = "",
    val dueAt: Long,
    val intervalDays: Int = 0,
    val easeFactor: Double = 2.5,
    val repetitions: Int = 0,
    val lapses: Int = 0,
    val lastReviewedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
