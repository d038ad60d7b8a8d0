/*
 * Tries to revoke a chat's shared link, and only logs a warning if that fails.
 */
package com.fentatro.app.ui.chat

import android.util.Log

internal suspend fun ChatViewModel.revokeStaleSharedChatLink(id: String) {
    runCatching { repository.revokeSharedChatLink(id) }
        .onFailure { error -> Log.w("ChatViewModel", "Unable to revoke stale shared chat link", error) }
}
