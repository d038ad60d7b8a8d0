/*
 * Asks the repository to create a shared link for a chat, returning any thrown exception as a
 * failed Result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.SharedChatLink

internal suspend fun ChatViewModel.requestSharedChatLink(
    id: String,
    snapshot: ChatUiState,
): Result<SharedChatLink> = runCatching { repository.createSharedChatLink(id, snapshot.title) }
