/*
 * Exposes the cleaner's retirePendingLocalChatDocuments member under a name ending in OnLogout.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.retirePendingLocalChatDocumentsOnLogout() {
    retirePendingLocalChatDocuments()
}
