/*
 * Saves a pending attachment draft inside a check against the expected auth session. It also gives
 * the store a predicate that confirms the attempt, route and attachment set still match the
 * expected values.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.data.chat.PendingChatAttachmentSaveResult

internal suspend fun ChatViewModel.saveAttachmentDraft(
    expectedSession: AuthSessionSnapshot,
    draft: PendingChatAttachmentDraft,
    equivalentAccountHashes: Set<String>,
    expectedAttemptId: Long,
    route: PendingChatAttachmentRoute,
    expectedCurrentAttachmentIdentityKeys: Set<String>,
    expectedFileIds: Set<String>,
): PendingChatAttachmentSaveResult? {
    // The nullable result comes from this session-scoped call.
    return tokenStore.withMatchingActiveSession(expectedSession) {
        pendingChatAttachmentStore.save(draft, equivalentAccountHashes = equivalentAccountHashes) {
            // The store calls this lambda, so it reads the ViewModel's live attempt id, route and
            // attachment set when it runs. A changed value on any of these yields false.
            isPendingAttachmentMutationCurrent(
                expectedAttemptId = expectedAttemptId,
                currentAttemptId = attachmentAttemptId,
                expectedRoute = route,
                currentRoute = pendingAttachmentRoute(),
            ) && attachmentSetIsCurrent(
                expectedIdentityKeys = expectedCurrentAttachmentIdentityKeys,
                expectedFileIds = expectedFileIds,
            )
        }
    }
}
