/*
 * Passes the visible response progress and local account hashes to
 * sessionResponseProgressForAccounts and returns its map unchanged.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.chat.ChatResponseProgress

private fun sessionResponseProgress(
    visibleProgress: Map<String, ChatResponseProgress>,
    visibleLocalAccountHashes: Set<String>
): Map<String, ChatResponseProgress> = sessionResponseProgressForAccounts(
    progress = visibleProgress,
    accountHashes = visibleLocalAccountHashes
)
