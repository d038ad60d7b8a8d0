/*
 * Runs pending document staging jobs at the same time, chooses which saved document drafts and
 * URIs to restore, and decides how polling for attachment processing goes on.
 * stagePendingDocumentBatch holds a Semaphore slot around each item's stage and onResult calls,
 * and it can add one extra rescue slot after a stall. The poll decision uses total elapsed time to
 * choose among Ready, Failed, keep waiting and give up. The run decision then splits keep waiting
 * into Continue or Rotate by slice time. The elapsed-time and request-timeout helpers supply the
 * numbers those decisions compare.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft
import com.fentatro.app.data.chat.documentUris
import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun <T, R> stagePendingDocumentBatch(
    items: List<T>,
    parallelism: Int,
    stalledRescueMillis: Long? = null,
    onResult: suspend (T, Result<R>) -> Unit,
    stage: suspend (T) -> R
): List<Result<R>> = supervisorScope {
    require(parallelism > 0) { "parallelism must be positive" }
    require(stalledRescueMillis == null || stalledRescueMillis >= 0) {
        "stalledRescueMillis must not be negative"
    }
    val permits = Semaphore(parallelism)
    // The rescue semaphore exists only when a stall timeout is given, so up to parallelism + 1
    // stages can run at once.
    val rescuePermit = stalledRescueMillis?.let { Semaphore(permits = 1) }

    // Waits for a regular slot; once that stalls past the rescue timeout, polls both the
    // regular slots and the single rescue slot until one of them is free.
    suspend fun acquireStagingSlot(
        rescueTimeoutMillis: Long?,
        regularSlots: Semaphore,
        rescueSlots: Semaphore?
    ): Semaphore {
        if (rescueTimeoutMillis == null) {
            regularSlots.acquire()
            return regularSlots
        }
        var acquiredRegularSlot = false
        // If the timeout fires, the pending acquire is cancelled and no regular permit is held, so
        // the flag stays false.
        withTimeoutOrNull(rescueTimeoutMillis) {
            regularSlots.acquire()
            acquiredRegularSlot = true
        }
        if (acquiredRegularSlot) return regularSlots
        // The only caller passes a non-null rescue semaphore whenever the timeout is non-null, so
        // this check holds there.
        val exceptionalPermit = checkNotNull(rescueSlots)
        while (true) {
            if (regularSlots.tryAcquire()) return regularSlots
            if (exceptionalPermit.tryAcquire()) return exceptionalPermit
            delay(50L)
        }
    }

    // The results come back from awaitAll in the same order as items, whatever order the jobs
    // finish in.
    items.map { item ->
        async {
            val acquiredPermit = acquireStagingSlot(
                rescueTimeoutMillis = stalledRescueMillis,
                regularSlots = permits,
                rescueSlots = rescuePermit
            )
            try {
                // runCatching turns a failing stage into a failed Result, so one bad document does
                // not stop the rest of the batch.
                val result = runCatching { stage(item) }
                onResult(item, result)
                result
            } finally {
                // The slot taken, regular or rescue, is returned here even if onResult throws.
                acquiredPermit.release()
            }
        }
    }.awaitAll()
}

internal fun pendingLocalDocumentDraftsToRestore(
    drafts: List<PendingLocalChatDocumentDraft>,
    existingLocalUris: Set<String>,
    existingQueueOrders: Set<Long> = emptySet()
): List<PendingLocalChatDocumentDraft> {
    // A draft is dropped if any of its URIs is already present locally, or if its positive
    // queueOrder is already taken; a queueOrder of 0 or less never blocks a restore.
    return drafts.filter { draft ->
        draft.documentUris().none { uri -> uri in existingLocalUris } &&
            !(draft.queueOrder > 0 && draft.queueOrder in existingQueueOrders)
    }
}

internal fun preferredPendingLocalDocumentRecoveryUri(
    draft: PendingLocalChatDocumentDraft,
    isDurable: (String) -> Boolean
): String? {
    val stagedUri = draft.stagedLocalUri
    // A durable staged copy is preferred over the original local URI; if neither is durable, the
    // result is null.
    if (stagedUri != null && isDurable(stagedUri)) return stagedUri
    return draft.localUri.takeIf(isDurable)
}

internal fun pendingLocalDocumentSelectionAccountHash(session: AuthSessionSnapshot?): String? {
    session ?: return null
    if (session.accessToken.isNullOrBlank()) return null
    // The hash input uses only the session start time, so every token from the same session maps
    // to the same account hash.
    if (session.startedAtMillis <= 0) return null
    return pendingChatRecoveryAccountHash("pending-document-session:${session.startedAtMillis}")
}

internal fun attachmentProcessingPollDecision(
    status: String?,
    elapsedMillis: Long,
    maxWaitMillis: Long = ATTACHMENT_PROCESSING_MAX_WAIT_MILLIS
): AttachmentProcessingPollDecision {
    return when (attachmentServerTransferStage(status)) {
        ChatAttachmentTransferStage.Ready -> AttachmentProcessingPollDecision.Ready
        ChatAttachmentTransferStage.Error -> AttachmentProcessingPollDecision.Failed
        else -> if (elapsedMillis < maxWaitMillis.coerceAtLeast(1L)) {
            AttachmentProcessingPollDecision.Continue
        } else {
            AttachmentProcessingPollDecision.Defer
        }
    }
}

/**
 * Past the lifetime limit the run times out; while polling may continue, the run
 * rotates once the current slice has waited long enough.
 */
internal fun attachmentProcessingRunDecision(
    status: String?,
    lifetimeElapsedMillis: Long,
    sliceElapsedMillis: Long,
    sliceWaitMillis: Long
): AttachmentProcessingRunDecision {
    return when (
        attachmentProcessingPollDecision(
            status = status,
            elapsedMillis = lifetimeElapsedMillis,
            maxWaitMillis = ATTACHMENT_PROCESSING_MAX_WAIT_MILLIS
        )
    ) {
        AttachmentProcessingPollDecision.Ready -> AttachmentProcessingRunDecision.Ready
        AttachmentProcessingPollDecision.Failed -> AttachmentProcessingRunDecision.Failed
        AttachmentProcessingPollDecision.Defer -> AttachmentProcessingRunDecision.TimedOut
        // For example, with sliceWaitMillis 5000, a slice elapsed of 4999 gives Continue and 5000
        // gives Rotate.
        AttachmentProcessingPollDecision.Continue -> if (
            sliceElapsedMillis < sliceWaitMillis.coerceAtLeast(1L)
        ) {
            AttachmentProcessingRunDecision.Continue
        } else {
            AttachmentProcessingRunDecision.Rotate
        }
    }
}

/** Bounds an already-started request to the remaining attachment lifetime. */
internal fun attachmentProcessingPollRequestTimeoutMillis(lifetimeElapsedMillis: Long): Long =
    minOf(15_000L, ATTACHMENT_PROCESSING_MAX_WAIT_MILLIS - lifetimeElapsedMillis)
        .coerceAtLeast(1L)

/**
 * Takes the larger of the monotonic elapsed time and the time since a valid durable start.
 */
internal fun attachmentProcessingElapsedMillis(
    monotonicElapsedMillis: Long,
    durableStartedAtMillis: Long?,
    nowMillis: Long
): Long {
    val durableElapsed =
        durableStartedAtMillis
            ?.takeIf { it > 0 && nowMillis >= it }
            ?.let { nowMillis - it }
            ?: 0L
    return maxOf(monotonicElapsedMillis.coerceAtLeast(0L), durableElapsed)
}
