package com.fentatro.app.data.auth

/**
 * Not suspending; clears every entry in chatResponseProgressStore at once.
 */
internal fun LocalAccountDataCleaner.clearChatResponseProgress() {
    chatResponseProgressStore.clearAll()
}
