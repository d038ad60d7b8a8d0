/*
 * Exposes the cleaner's retirePendingChatAttachments member under a name ending in OnLogout.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.retirePendingChatAttachmentsOnLogout() {
    retirePendingChatAttachments()
}
