/*
 * Holds one checklist result; totalCount stays 5 unless a caller passes another value.
 */
package com.fentatro.app.domain.fentatro

data class UsefulnessSnapshot(
    val items: List<SetupChecklistItem>,
    val completedCount: Int,
    val totalCount: Int = 5,
    val assistantLine: String,
    val nextIncompleteItem: SetupChecklistItem?,
)
