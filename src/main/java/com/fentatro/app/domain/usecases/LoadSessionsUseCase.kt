/*
 * Asks the chat repository to refresh its sessions and returns nothing to the caller.
 */
package com.fentatro.app.domain.usecases

import com.fentatro.app.data.chat.ChatRepository
import javax.inject.Inject

class LoadSessionsUseCase @Inject constructor(
    private val repository: ChatRepository,
) {
    suspend operator fun invoke() {
        repository.refreshSessions()
    }
}
