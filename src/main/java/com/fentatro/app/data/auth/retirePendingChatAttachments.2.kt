package com.fentatro.app.data.auth

/**
 * Suspending wrapper that delegates to retirePendingChatAttachments on this cleaner.
 */
internal suspend fun LocalAccountDataCleaner.retireChatAttachments() {
    retirePendingChatAttachments()
}
