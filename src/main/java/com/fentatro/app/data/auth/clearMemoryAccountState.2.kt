package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.clearMemoryAccountState() {
    // Account state held by memoryRepository is cleared through its own call.
    memoryRepository.clearAccountState()
}
