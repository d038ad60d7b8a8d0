/*
 * Restores a failed draft inside tokenStore.withMatchingActiveSession for the request's auth
 * snapshot; the result is true only when that call yields exactly true.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionSnapshot

internal suspend fun ChatViewModel.restoreDraftIfSessionMatches(
    requestSession: AuthSessionSnapshot,
    draftStorageKeyAtSend: String,
    draftAtFailure: String,
): Boolean {
    return tokenStore.withMatchingActiveSession(requestSession) {
        restoreDraftAfterFailure(draftStorageKeyAtSend, draftAtFailure)
    } == true
}
