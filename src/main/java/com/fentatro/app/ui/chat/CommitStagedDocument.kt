/*
 * Runs the view model's commit of one staged document and turns every failure into a failed queue
 * preparation. The caller therefore returns normally unless its own coroutine is no longer active.
 */
package com.fentatro.app.ui.chat

import android.util.Log
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.commitStagedDocument(
    model: ChatViewModel,
    preparation: PendingDocumentQueuePreparation,
    draft: PendingLocalChatDocumentDraft,
    stagedResult: Any?,
    accountHash: String,
    expectedSession: AuthSessionSnapshot
) {
    try {
        model.commitPendingDocumentQueueStageResult(
            preparation = preparation,
            draft = draft,
            stagedResult = stagedResult,
            accountHash = accountHash,
            expectedSession = expectedSession
        )
    } catch (cancellation: CancellationException) {
        // Only a cancellation of this coroutine propagates; any other one fails the item.
        if (!isActive) {
            // Rethrowing lets the enclosing scope finish cancelling, where failing the item would
            // hide the cancellation.
            throw cancellation
        }
        model.failPendingDocumentQueuePreparation(preparation, cancellation)
    } catch (error: Throwable) {
        // Other errors are logged and recorded on the preparation rather than thrown to the
        // caller.
        Log.w("ChatViewModel", "Unable to commit staged document", error)
        model.failPendingDocumentQueuePreparation(preparation, error)
    }
}
