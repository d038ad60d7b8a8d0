/*
 * Builds a snapshot that says whether background attachment work needs protection, then judges a
 * tracked batch's final outcome from the per-id states it records.
 */
package com.fentatro.app.ui.chat

fun attachmentBackgroundWorkSnapshot(
    transfers: List<ChatAttachmentTransfer>,
    legacyUploading: Boolean,
    networkAvailable: Boolean,
    privateSession: Boolean,
): AttachmentBackgroundWorkSnapshot {
    // User-stopped transfers never count as active, so stopping the last upload drops protection.
    val activeTransfers = transfers.filter { it.isActive() && !it.userStopped }
    // A private session turns protection off even while uploads run.
    val active = !privateSession && (legacyUploading || activeTransfers.isNotEmpty())
    return AttachmentBackgroundWorkSnapshot(
        shouldProtect = active,
        privateSession = privateSession,
        activeTransferIds = activeTransfers.mapTo(mutableSetOf()) { transfer -> transfer.id },
        transferStates = transfers.associateTo(linkedMapOf()) { transfer ->
            transfer.id to AttachmentBackgroundTransferState(
                stage = transfer.stage,
                userStopped = transfer.userStopped,
            )
        },
    )
}

fun attachmentBatchTerminalOutcome(
    trackedTransferIds: Set<String>,
    transferStates: Map<String, AttachmentBackgroundTransferState>,
): AttachmentBatchTerminalOutcome? {
    // An empty batch has no outcome.
    if (trackedTransferIds.isEmpty()) {
        return null
    }
    // Ids missing from the state map are dropped, so an otherwise Ready batch then ends Cancelled.
    val states = trackedTransferIds.mapNotNull(transferStates::get)
    if (states.any { it.stage.isActiveStage && !it.userStopped }) {
        return null
    }
    // Any unstopped error outranks stopped transfers: one Error plus one stopped Uploading gives
    // Failed.
    if (states.any { it.stage == ChatAttachmentTransferStage.Error && !it.userStopped }) {
        return AttachmentBatchTerminalOutcome.Failed
    }
    // Ready needs every tracked id present and Ready; anything else left, such as a stopped
    // Waiting transfer, means Cancelled.
    return if (
        states.size == trackedTransferIds.size &&
        states.all { it.stage == ChatAttachmentTransferStage.Ready }
    ) {
        AttachmentBatchTerminalOutcome.Ready
    } else {
        AttachmentBatchTerminalOutcome.Cancelled
    }
}

/**
 * Waiting, Uploading and Processing are treated as unfinished stages.
 */
private val ChatAttachmentTransferStage.isActiveStage: Boolean
    get() = this == ChatAttachmentTransferStage.Waiting ||
        this == ChatAttachmentTransferStage.Uploading ||
        this == ChatAttachmentTransferStage.Processing
