/*
 * Delegates to memoryRepository.clearAccountState to reset the account state it holds.
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.clearMemoryAccountState() {
    memoryRepository.clearAccountState()
}
