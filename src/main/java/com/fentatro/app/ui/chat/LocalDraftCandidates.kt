/*
 * Maps each pending local document draft to a ResolvedLocalDraft. It picks a recovery URI, heals
 * the stored draft when that URI is its staged copy, and finds the stored record that now stands
 * for it. Each result keeps the candidate's original document URIs and whether its staged URI is
 * still staging.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.documentUris

internal fun resolveLocalDraftCandidates(
    routeCandidates: List<PendingLocalChatDocumentDraft>,
    model: ChatViewModel,
    stillStagingUris: Set<String>,
): List<ResolvedLocalDraft> = routeCandidates.map { candidate ->
    val preferredRecoveryUri = preferredPendingLocalDocumentRecoveryUri(candidate) { uri ->
        isDurableChatDocumentSource(model.context, uri)
    }
    // Healing applies only when the preferred URI is the staged copy and differs from localUri.
    // The store then gets a copy that promotes it to localUri and clears stagedLocalUri. A null
    // save result leaves healedCandidate null.
    val healedCandidate = preferredRecoveryUri
        ?.takeIf { recoveryUri -> recoveryUri == candidate.stagedLocalUri && recoveryUri != candidate.localUri }
        ?.let { recoveryUri ->
            model.pendingLocalChatDocumentStore.replaceIfMatches(
                previous = candidate,
                draft = candidate.copy(localUri = recoveryUri, stagedLocalUri = null),
            )
        }
        ?.draft
    // Otherwise the first stored draft with the same account and route is used if it lists the
    // recovery URI or shares a positive queueOrder. With no recovery URI or no match, the
    // candidate stands.
    val resolvedCandidate = healedCandidate ?: preferredRecoveryUri?.let { recoveryUri ->
        model.pendingLocalChatDocumentStore.all().firstOrNull { storedCandidate ->
            storedCandidate.accountHash == candidate.accountHash &&
                storedCandidate.route == candidate.route &&
                (recoveryUri in storedCandidate.documentUris() || candidate.queueOrder > 0L && storedCandidate.queueOrder == candidate.queueOrder)
        } ?: candidate
    } ?: candidate
    // Recomputed for the resolved draft, falling back to the first pick when this yields null.
    val resolvedRecoveryUri = preferredPendingLocalDocumentRecoveryUri(resolvedCandidate) { uri ->
        isDurableChatDocumentSource(model.context, uri)
    } ?: preferredRecoveryUri
    ResolvedLocalDraft(
        draft = resolvedCandidate,
        recoveryUri = resolvedRecoveryUri,
        previousUris = candidate.documentUris(),
        stagingInProgress = candidate.stagedLocalUri in stillStagingUris,
    )
}
