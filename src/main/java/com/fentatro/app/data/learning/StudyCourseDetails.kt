/*
 * Pairs one course with lists of cards and questions.
 */
package com.fentatro.app.data.learning

data class StudyCourseDetails(
    val course: StudyCourse,
    val cards: List<StudyCard>,
    val questions: List<StudyQuestion>,
)
