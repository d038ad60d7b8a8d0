/*
 * Builds a queue draft from a staged document, settles its media type, then stores it while the
 * expected session is still active. The preliminary draft is replaced only while the queue state
 * still matches; otherwise an already stored matching draft is used.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import java.io.IOException

internal suspend fun ChatViewModel.stagePendingDocument(
    stagedResult: Result<StagedPendingDocumentQueueItem>,
    accountHash: String,
    item: PendingDocumentQueuePreparation,
    expectedSession: AuthSessionSnapshot,
    preliminary: PendingLocalChatDocumentDraft,
): Result<Pair<PreparedPendingDocumentQueueItem, PendingLocalChatDocumentDraft>> = runCatching {
    // A failed staging result makes this throw, so the whole call returns a failed Result.
    val staged = checkNotNull(stagedResult.getOrNull())
    val mediaType = if (staged.createdLocalUri == null) {
        // No fresh copy was created, so the reported type is used without reading the file.
        staged.reportedType?.takeIf(String::isNotBlank) ?: "application/octet-stream"
    } else {
        (readCachedChatDocument(context, staged.localUri)
            ?: error("Не удалось прочитать сохранённый файл"))
            .let { bytes -> validatedDocumentMediaType(staged.filename, staged.reportedType, bytes) }
    }
    val prepared = PreparedPendingDocumentQueueItem(
        draft = PendingLocalChatDocumentDraft(
            accountHash = accountHash,
            route = item.route,
            filename = normalizedChatAttachmentFilename(staged.filename),
            localUri = staged.localUri,
            mimeType = mediaType,
            queueOrder = item.queueOrder,
            savedAtMillis = System.currentTimeMillis(),
        ),
        createdLocalUri = staged.createdLocalUri,
    )
    // If this block yields null, an IOException is thrown below.
    val stored = tokenStore.withMatchingActiveSession(expectedSession) {
        val replacement = pendingLocalChatDocumentStore.replaceIfMatches(
            previous = preliminary,
            draft = prepared.draft,
            transformForCommit = { current, candidate ->
                current.copy(
                    userStopped = candidate.userStopped,
                    queueOrder = candidate.queueOrder.takeIf { it > 0L } ?: current.queueOrder,
                )
            },
            canCommit = {
                item.generation == documentQueuePreparationGeneration &&
                    pendingAttachmentRoute() == item.route &&
                    item.transferId !in removingAttachmentTransferIds &&
                    _state.value.attachmentTransfers.any { transfer -> transfer.id == item.transferId }
            },
        )
        // Without a replacement, looks for a stored draft with the same account, route and file; a
        // prepared order of zero or less matches any order.
        replacement?.draft ?: pendingLocalChatDocumentStore.all().firstOrNull { current ->
            current.accountHash == prepared.draft.accountHash &&
                current.route == prepared.draft.route &&
                current.localUri == prepared.draft.localUri &&
                (prepared.draft.queueOrder <= 0L || current.queueOrder == prepared.draft.queueOrder)
        }
    } ?: throw IOException("Не удалось сохранить файл для очереди")
    prepared to stored
}
