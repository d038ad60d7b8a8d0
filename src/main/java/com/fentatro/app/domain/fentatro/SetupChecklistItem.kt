/*
 * One setup checklist row with its text, completion flag and an optional action, since both action
 * fields may be null.
 */
package com.fentatro.app.domain.fentatro

data class SetupChecklistItem(
    val id: String,
    val title: String,
    val value: String,
    val isComplete: Boolean,
    val actionTitle: String?,
    val action: SetupAction?,
    val ctaTitle: String
)
