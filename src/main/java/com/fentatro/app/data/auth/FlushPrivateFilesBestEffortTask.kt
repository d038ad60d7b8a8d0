/*
 * Flushes the active account's pending deletes and returns true once that flush finishes without
 * throwing.
 */
package com.fentatro.app.data.auth

internal class FlushPrivateFilesBestEffortTask(
    private val authRepository: AuthRepository
) {

    suspend operator fun invoke(): Boolean {
        authRepository.memoryRepository.flushPendingDeletesForActiveAccount()
        return true
    }
}
