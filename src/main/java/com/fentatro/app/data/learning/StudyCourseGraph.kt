/*
 * Bundles one course row with its card and question rows into a single value.
 */
package com.fentatro.app.data.learning

data class StudyCourseGraph(
    val course: StudyCourseEntity,
    val cards: List<StudyCardEntity>,
    val questions: List<StudyQuestionEntity>
)
