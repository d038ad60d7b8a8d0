/*
 * Immutable snapshot of background attachment work, with per-transfer states keyed by string id.
 */
package com.fentatro.app.ui.chat

data class AttachmentBackgroundWorkSnapshot(
    val shouldProtect: Boolean,
    val privateSession: Boolean,
    val activeTransferIds: Set<String>,
    val transferStates: Map<String, AttachmentBackgroundTransferState>,
)
