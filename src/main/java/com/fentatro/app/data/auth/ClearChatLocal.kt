/*
 * Fetches the chat repository through get(), then calls its clearLocal, suspending.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.clearChatLocal() {
    chatRepository.get().clearLocal()
}
