/*
 * Carries a resolved draft with its chosen recovery URI, its URIs before resolution, and its
 * staging state.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

internal data class ResolvedLocalDraft(
    val draft: PendingLocalChatDocumentDraft,
    val recoveryUri: String?,
    val previousUris: List<String>,
    val stagingInProgress: Boolean,
)
