/*
 * Holds an edited interest list with revision counters, plus optional pending applied interests.
 */
package com.fentatro.app.ui.fentatro

data class NewsInterestDraftState(
    val draft: List<String>,
    val draftRevision: Long,
    val synchronizedRevision: Long,
    val pendingAppliedInterests: List<String>? = null,
    val pendingAppliedRevision: Long = -1L,
)
