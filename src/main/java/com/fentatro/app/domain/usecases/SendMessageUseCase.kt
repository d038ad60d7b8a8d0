/*
 * Sends a chat message by delegating to the repository's stream and returns its flow of chunks
 * unchanged.
 */
package com.fentatro.app.domain.usecases

import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.chat.ChatRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class SendMessageUseCase @Inject constructor(
    private val repository: ChatRepository,
) {
    /**
     * Arguments are forwarded by name without validation, and a null sessionId passes through
     * unchanged.
     */
    operator fun invoke(
        sessionId: String?,
        message: String,
        expectedSession: AuthSessionSnapshot,
    ): Flow<ChatStreamChunk> = repository.stream(
        sessionId = sessionId,
        message = message,
        expectedSession = expectedSession,
    )
}
