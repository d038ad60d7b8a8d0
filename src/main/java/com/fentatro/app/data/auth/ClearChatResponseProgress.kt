/*
 * Delegates to chatResponseProgressStore.clearAll to drop all stored chat response progress.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.clearChatResponseProgress() {
    chatResponseProgressStore.clearAll()
}
