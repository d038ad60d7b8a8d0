/*
 * Card text not yet saved; source defaults to StudySourceReference() with its default values.
 */
package com.fentatro.app.data.learning

data class StudyCardDraft(
    val front: String,
    val back: String,
    val source: StudySourceReference = StudySourceReference()
)
