/*
 * Groups a course with the cards and questions shown on its detail view.
 */
package com.fentatro.app.ui.learning

data class TrainerCourseDetailUi(
    val course: TrainerCourseUi,
    val cards: List<TrainerCardUi>,
    val questions: List<TrainerQuestionUi>,
)
