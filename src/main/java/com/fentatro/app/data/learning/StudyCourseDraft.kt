/*
 * Course content with card and question drafts, without id or timestamps; title, sourceName, cards
 * and questions have no defaults.
 */
package com.fentatro.app.data.learning

data class StudyCourseDraft(
    val title: String,
    val description: String = "",
    val sourceName: String,
    val sourceMimeType: String = "application/octet-stream",
    val sourceUri: String? = null,
    val cards: List<StudyCardDraft>,
    val questions: List<StudyQuestionDraft>,
)
