/*
 * Bundles hidden model context, visible text and a mutation generation number.
 */
package com.fentatro.app.ui.chat

data class PendingBranchDraftContext(
    val hiddenModelContext: String,
    val visibleText: String,
    val mutationGeneration: Long,
)
