/*
 * Scheduling state that scheduleStudyReview reads and returns; dueAt is in milliseconds.
 */
package com.fentatro.app.data.learning

data class SpacedRepetitionState(
    val dueAt: Long,
    val intervalDays: Int,
    val easeFactor: Double,
    val repetitions: Int,
    val lapses: Int
)
