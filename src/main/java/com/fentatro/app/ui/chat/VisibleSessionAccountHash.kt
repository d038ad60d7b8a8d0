/*
 * Hashes the stored account key for the visible session; a missing or blank key yields null.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.pendingChatRecoveryAccountHash

internal suspend fun ChatViewModel.visibleSessionAccountHash(): String? {
    val accountKey = tokenStore.currentAccountKey()
        ?: return null
    return accountKey.takeIf { it.isNotBlank() }?.let { pendingChatRecoveryAccountHash(it) }
}
