/*
 * Deletes the given message ids locally, passing the expected session along, and returns
 * deleteMessagesLocally's Boolean result.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot

internal suspend fun ChatViewModel.deleteRetiredSourceMessages(
    messageIds: List<String>,
    expectedSession: AuthSessionSnapshot,
): Boolean = deleteMessagesLocally(messageIds, expectedSession)
