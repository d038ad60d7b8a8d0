package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatRequestAttachment
import com.fentatro.app.data.api.ChatSendRequest
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.api.chatRequestAttachments
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val sseClient: ChatSseClient,
    private val tokenStore: TokenStore,
) {
    /**
     * Serializes the local pin and clear writes in this repository so they don't interleave.
     */
    private val messageWriteMutex = Mutex()

    suspend fun revokeSharedChatLink(sessionId: String, expectedSession: AuthSessionSnapshot) {
        require(sessionId.isNotBlank()) { "Не указан чат для отзыва ссылки" }
        // Only confirms that the expected account is still the active one.
        val activeBefore = tokenStore.withMatchingActiveSession(expectedSession) { true }
        // Any result other than true, including null, counts as a mismatch.
        if (activeBefore != true) {
            throw IllegalStateException("Account changed before revoking a shared chat link")
        }
        val response = api.revokeSharedChatLink(sessionId, AuthSessionTag(expectedSession.epoch))
        // A missing link (404) counts as already revoked.
        if (!response.isSuccessful && response.code() != 404) {
            throw IllegalStateException("Сервер не подтвердил отзыв общей ссылки")
        }
        // Checked again after the network call, so a switch during the request is reported as an
        // error rather than as a successful revoke.
        val activeAfter = tokenStore.withMatchingActiveSession(expectedSession) { true }
        if (activeAfter != true) {
            throw IllegalStateException("Account changed while revoking a shared chat link")
        }
    }

    suspend fun setMessagePinned(messageId: String, pinned: Boolean) {
        // The session is captured before waiting on the lock, so an account switch during the wait
        // makes the write fail instead of landing under the new account.
        val ownerSession = requireActiveSession()
        messageWriteMutex.withLock {
            // The DAO write runs inside the session check, so it happens only while the captured
            // account is still active; any result other than true means it was skipped.
            val updated = tokenStore.withMatchingActiveSession(ownerSession) {
                dao.updateMessagePinned(messageId, pinned)
                true
            }
            if (updated != true) {
                throw IllegalStateException("Account changed while pinning the message")
            }
        }
    }

    suspend fun clearPinnedMessages(sessionId: String) {
        require(sessionId.isNotBlank()) { "Не указан чат для открепления сообщений" }
        val ownerSession = requireActiveSession()
        messageWriteMutex.withLock {
            val cleared = tokenStore.withMatchingActiveSession(ownerSession) {
                dao.clearPinnedMessages(sessionId)
                true
            }
            if (cleared != true) {
                throw IllegalStateException("Account changed while clearing pinned messages")
            }
        }
    }

    fun stream(
        sessionId: String?,
        message: String,
        visibleMessage: String? = null,
        webEnabled: Boolean = false,
        detailed: Boolean = false,
        persona: String? = null,
        privateSession: Boolean? = null,
        memoryFileId: String? = null,
        attachmentName: String? = null,
        attachments: List<ChatRequestAttachment> = chatRequestAttachments(memoryFileId, attachmentName),
        image: String? = null,
        imageName: String? = null,
        expectedSession: AuthSessionSnapshot,
    ): Flow<ChatStreamChunk> = sseClient.send(
        ChatSendRequest(
            sessionId = sessionId,
            message = message,
            visibleMessage = visibleMessage,
            webEnabled = webEnabled,
            detailed = detailed,
            persona = persona,
            privateSession = privateSession,
            memoryFileId = memoryFileId,
            attachmentName = attachmentName,
            attachments = attachments,
            image = image,
            imageName = imageName,
        ),
        expectedSession,
    )
}
