/*
 * Question content with no id, course or answer tally; the explanation and source can be omitted.
 */
package com.fentatro.app.data.learning

data class StudyQuestionDraft(
    val prompt: String,
    val options: List<String>,
    val correctOptionIndex: Int,
    val explanation: String = "",
    val source: StudySourceReference = StudySourceReference(),
)
