package com.fentatro.app.push

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

data class DocumentStagingCopyPlan(
    val sourceUri: String,
    val stagedLocalUri: String
)

fun normalizedDocumentStagingCopyPlans(
    plans: List<DocumentStagingCopyPlan>
): List<DocumentStagingCopyPlan>? {
    if (plans.isEmpty()) return null
    val normalized = plans.map { plan ->
        plan.copy(
            sourceUri = plan.sourceUri.trim(),
            stagedLocalUri = plan.stagedLocalUri.trim()
        )
    }
    val hasInvalidOrIdentityPlan = normalized.any { plan ->
        plan.sourceUri.isBlank() ||
            plan.stagedLocalUri.isBlank() ||
            !plan.sourceUri.startsWith("content://", ignoreCase = true) ||
            !plan.stagedLocalUri.startsWith("file:/", ignoreCase = true) ||
            plan.sourceUri == plan.stagedLocalUri
    }
    if (hasInvalidOrIdentityPlan) return null
    /**
     * Two plans both staged to file:/x give a set of size 1 against a list of 2, so the batch is
     * rejected.
     */
    if (normalized.map(DocumentStagingCopyPlan::stagedLocalUri).toSet().size != normalized.size) {
        return null
    }
    return normalized
}

fun pendingDocumentStagingRecoveryPlans(
    plans: List<DocumentStagingCopyPlan>,
    drafts: List<PendingLocalChatDocumentDraft>
): List<DocumentStagingCopyPlan> {
    // Drafts without a staged URI are skipped, and a plan is kept only on an exact, untrimmed
    // match of its source and staged URIs with a draft's localUri and stagedLocalUri.
    val reference = drafts
        .mapNotNull { draft -> draft.stagedLocalUri?.let { draft.localUri to it } }
        .toSet()
    return plans.filter { plan ->
        plan.sourceUri to plan.stagedLocalUri in reference
    }
}
